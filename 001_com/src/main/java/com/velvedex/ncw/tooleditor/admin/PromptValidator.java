/*
 * Checks single fields of a prompt definition and reports the outcome as a ValidationResult. A
 * failure carries a message key and optional arguments; a pass returns the shared
 * ValidationResult.NO_ERROR. Each check runs on its own and stops at its first failure, so callers
 * choose which checks to run and in what order. Type names are matched against a fixed set built
 * once in the constructor. The duplicate and existence checks ask the ServerPromptStoreManager
 * singleton at call time, so their answers can change between calls.
 */
package com.velvedex.ncw.tooleditor.admin;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.tools.prompt.ServerPromptStoreManager;
import com.velvedex.wave.utility.Utility;

import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Handles validation of prompt data
 */
public class PromptValidator {
	/**
	 * Fixed set of accepted prompt type names, filled by populatePromptTypes and only read
	 * afterwards, by checkType. HashSet uses String.equals, so matching is exact and
	 * case-sensitive.
	 */
	private Collection _promptTypes;

	public PromptValidator() {
		populatePromptTypes();
	}

	private void populatePromptTypes() {
		_promptTypes = new HashSet();
		_promptTypes.add("DynamicChoice");
		_promptTypes.add("FixedChoice");
		_promptTypes.add("Float");
		_promptTypes.add("FormattedString");
		_promptTypes.add("Integer");
		_promptTypes.add("Lookup");
		_promptTypes.add("MultilineString");
		_promptTypes.add("Password");
		_promptTypes.add("RealTimeDynamicChoice");
		_promptTypes.add("String");
		_promptTypes.add("Time");
	}

	/**
	 * This is the inverse of checkPromptExists: it fails when the store already holds a prompt of
	 * this name.
	 */
	public ValidationResult checkDuplicatePrompt(String promptName) {
		if (ServerPromptStoreManager.getInstance().promptExists(promptName)) {
			return new ValidationResult("error.prompt.duplicate", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkPromptName(String promptName) {
		if (Utility.isEmpty(promptName)) {
			return new ValidationResult("error.promptname.empty", null);
		} else if (!Utility.validateNameString(promptName)) {
			return new ValidationResult("error.promptname.invalidchar", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkSqlCmd(String sqlCmd) {
		if (Utility.isEmpty(sqlCmd)) {
			return new ValidationResult("error.sqlcmd.empty", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkPromptExists(String promptName) {
		if (!ServerPromptStoreManager.getInstance().promptExists(promptName)) {
			return new ValidationResult("error.prompt.notexist", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkLabel(String label) {
		if (Utility.isEmpty(label)) {
			return new ValidationResult("error.label.empty", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkType(String type) {
		// A null type, or one that differs only in case such as "integer", is not in the set and
		// fails. The rejected value becomes the message argument.
		if (!_promptTypes.contains(type)) {
			return new ValidationResult("error.type.notexist",
					new String[] { type });
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkOrder(String order) {
		try {
			// The parsed number is discarded; only whether parsing succeeds matters. "12" passes,
			// while "1.5", " 3" and null all throw NumberFormatException and fail.
			Integer.parseInt(order);
		} catch (NumberFormatException nfe) {
			return new ValidationResult("error.order.notinteger",
					new String[] { order });
		}
		return ValidationResult.NO_ERROR;
	}

	public ValidationResult checkLocalized(String localized) {
		// Null passes, as if the field were absent. Any other value must equal "true" or "false"
		// ignoring case, so "TRUE" passes and "yes" fails.
		if (localized != null
				&& (!Boolean.toString(true).equalsIgnoreCase(localized) && !Boolean
						.toString(false).equalsIgnoreCase(localized))) {
			return new ValidationResult("error.localized.notboolean",
					new String[] { localized });
		}
		return ValidationResult.NO_ERROR;
	}

	public ValidationResult checkErrorMessage(String errorMsg) {
		if (Utility.isEmpty(errorMsg)) {
			return new ValidationResult("error.errormessage.empty", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkIntegerDefaultValue(String defaultValue) {
		// Values that Utility.isEmpty reports as empty are accepted without parsing; only a
		// present default must be an integer.
		if (!Utility.isEmpty(defaultValue)) {
			try {
				Integer.parseInt(defaultValue);
			} catch (NumberFormatException nfe) {
				return new ValidationResult("error.intdefaultvalue.notinteger",
						new String[] { defaultValue });
			}
		}
		return ValidationResult.NO_ERROR;
	}

	public ValidationResult checkFloatDefaultValue(String defaultValue) {
		if (!Utility.isEmpty(defaultValue)) {
			try {
				// Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3"
				// and "NaN", so this check is looser than the integer one.
				Float.parseFloat(defaultValue);
			} catch (NumberFormatException nfe) {
				return new ValidationResult("error.floatdefaultvalue.notfloat",
						new String[] { defaultValue });
			}
		}
		return ValidationResult.NO_ERROR;
	}

	public ValidationResult checkFile(String file) {
		if (Utility.isEmpty(file)) {
			return new ValidationResult("error.file.empty", null);
		} else {
			return ValidationResult.NO_ERROR;
		}
	}

	public ValidationResult checkFormat(String regex) {
		// Null and "" are tested directly here rather than through Utility.isEmpty, and they share
		// the invalid-regex key. Without this test, "" would compile as a pattern and pass.
		if (regex == null || "".equals(regex)) {
			return new ValidationResult("error.format.notregex",
					new String[] { regex });
		}
		try {
			// Compiling only tests the syntax and the pattern is not kept: "[a-z" fails, "\\d+"
			// passes.
			Pattern.compile(regex);
		} catch (PatternSyntaxException pse) {
			return new ValidationResult("error.format.notregex",
					new String[] { regex });
		}
		return ValidationResult.NO_ERROR;
	}

	public ValidationResult checkChoices(Nova promptNova) {
		// Only direct children are scanned. The check passes at the first child of type "choice"
		// whose first child is an "item"; later items are not inspected. A prompt with no children
		// skips the loop and gets the error.
		for (int i = 0; i < promptNova.getNovaCount(); i++) {
			Nova subNova = promptNova.getNovaAt(i);
			if ("choice".equals(subNova.getType())
					&& (subNova.getNovaCount() > 0 && "item".equals(subNova
							.getNovaAt(0).getType()))) {
				return ValidationResult.NO_ERROR;
			}

		}
		// The message argument is whatever Nova.toString renders for the whole prompt.
		return new ValidationResult("error.choice.invalid",
				new String[] { promptNova.toString() });
	}
}
