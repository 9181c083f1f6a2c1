package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;

/**
 * Prompt specific validator for String prompts
 */
class StringSpecificValidator implements SpecificPromptValidator {

	/**
	 * Validate the string specific elements.
	 * @param validator the parent validator that has the common functions.
	 * @param promptNova nova representing the prompt to validate.
	 * @param error error marker.
	 * @param translator i18n translator
	 * @return <CODE>true</CODE> if no error occurred.
	 */

	public boolean validateSpecific(PromptValidator validator, Nova promptNova, WAAPIError error, NCWTranslator translator) {
		// Both checks always run; an error message failure is recorded but does not stop the
		// default value step.
		boolean noError = true;

		String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
		ValidationResult errorMsgResult = validator.checkErrorMessage(errorMsg);
		if (errorMsgResult.hasError()) {
			error.addMessage(translator.format(errorMsgResult.getMsgKey(), "Cannot save Prompt {0}",
				new String[] { PromptValidationHelper.extractName(promptNova) } ));
			noError = false;
		}

		String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);
		// getNovaAt(0) gets the params property.
		// Make sure it carries a default value property, empty if none was given.
		if (defaultValue == null) {
			// Assumes child 0 is the params nova; no index check is made, so a nova without
			// children fails here.
			Nova paramsNova = promptNova.getNovaAt(0);
			// Gives an absent default an empty value, so a String prompt always stores a
			// defaultValue property.
			paramsNova.setProperty("defaultValue", "");
		}

		return noError;
	}
}
