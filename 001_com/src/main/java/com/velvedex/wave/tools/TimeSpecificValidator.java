package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.wave.utility.Utility;

/**
 * Prompt specific validator for Time prompts
 */
class TimeSpecificValidator implements SpecificPromptValidator {

	public boolean validateSpecific(PromptValidator validator, Nova promptNova, WAAPIError error, NCWTranslator translator) {
		// The error message check runs first, but its result does not stop the default value from
		// being removed.
		boolean noError = validateErrorMsg(validator, promptNova, error, translator);

		String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);
		try {
			if (defaultValue != null) {
				// A Time prompt never keeps a default value; any default that was given is dropped
				// without an error.
				promptNova.getNovaAt(0).removeProperty("defaultValue");
			}
		} catch (NoSuchItemException e) {
			// A missing params child is only logged, so it never makes the validation fail.
			Utility.printStackTrace(e);
		}

		return noError;
	}

	/**
	 * Error message specific validation
	 *
	 * @param validator the parent validator that has the common functions.
	 * @param promptNova nova representing the prompt to validate.
	 * @param error error marker.
	 * @param translator i18n translator
	 * @return <CODE>true</CODE> if no error occurred.
	 */
	private boolean validateErrorMsg(PromptValidator validator, Nova promptNova, WAAPIError error, NCWTranslator translator) {
		String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
		ValidationResult errorMsgResult = validator.checkErrorMessage(errorMsg);
		if (errorMsgResult.hasError()) {
			error.addMessage(translator.format(errorMsgResult.getMsgKey(), "Cannot save Prompt {0}",
				new String[] { PromptValidationHelper.extractName(promptNova) } ));
			return false;
		}

		return true;
	}
}
