package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;

/**
 * Validates "multiline" prompts. This is done by checking that the error
 * message is valid for save. If no default value is present, it is set to an
 * empty string.
 */
class MultilineStringSpecificValidator implements SpecificPromptValidator
{
	/**
	 * Validation flow: 1. Check error message for save 2. Set default value to
	 * an empty string if it is absent
	 * @param validator
	 *            Instance of PromptValidater, containing utility methods for
	 *            checking the prompt params. Also contains map for error
	 *            messages keyed by types.
	 * @param promptNova
	 *            the prompt Nova containing the params
	 * @param error
	 *            error messages will be added to this object
	 * @param translator
	 *            message translator
	 * @return true if no error; false otherwise.
	 * @see SpecificPromptValidator#validateSpecific(PromptValidator,Nova,WAAPIError,NCWTranslator)
	 */
	public boolean validateSpecific(PromptValidator validator,
	                                Nova promptNova,
	                                WAAPIError error,
	                                NCWTranslator translator)
	{
		// The error message is checked before the default is filled in, so a failed check still
		// leaves the prompt with a defaultValue; the result is only returned at the end.
		boolean noError = validateErrorMsg(validator, promptNova, error,
		                                   translator);
		String defaultValue = PromptValidationHelper
				                      .extractDefaultValue(promptNova);

		// A missing default becomes an empty string so a saved multiline prompt always has the
		// property. An existing empty string is left as it is.
		if (defaultValue == null)
		{
			// The params Nova is always taken as the first child of the prompt.
			Nova paramsNova = promptNova.getNovaAt(0);
			paramsNova.setProperty("defaultValue", "");
		}

		return noError;
	}

	/**
	 * @param validator
	 *            the prompt validator
	 * @param promptNova
	 *            prompt preference Nova
	 * @param error
	 *            error objects to be populated
	 * @param translator
	 *            translator for translating error messages
	 * @return true if valid; false otherwise
	 */
	private boolean validateErrorMsg(PromptValidator validator,
	                                 Nova promptNova,
	                                 WAAPIError error,
	                                 NCWTranslator translator)
	{
		String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
		ValidationResult errorMsgResult = validator.checkErrorMessage(errorMsg);

		// On failure the translated message names the prompt, and the English fallback is used
		// when the key has no translation.
		if (errorMsgResult.hasError())
		{
			error.addMessage(
			        translator.format(
			                errorMsgResult.getMsgKey(),
			                "Cannot save Prompt {0}",
			                new String[]
				                {PromptValidationHelper.extractName(promptNova)}));
			return false;
		}
		return true;
	}
}
