package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.wave.utility.Utility;

/**
 * Password specific validator. Removes the "errorMessage" and "defaultValue"
 * params if they are present.
 */
public class PasswordSpecificValidator implements SpecificPromptValidator
{
	/**
	 * This always returns true, because a password prompt never fails validation here. It only
	 * strips the params.
	 */
	public boolean validateSpecific(PromptValidator validator,
	                                Nova promptNova,
	                                WAAPIError error,
	                                NCWTranslator translator)
	{
		String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
		String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);

		try
		{
			// For password prompts, an error message would make no sense. So
			// remove it.
			if (errorMsg != null)
			{
				// Only the params Nova, the first child, is changed, and only properties that
				// exist are removed.
				promptNova.getNovaAt(0).removeProperty("errorMessage");
			}
			if (defaultValue != null)
			{
				promptNova.getNovaAt(0).removeProperty("defaultValue");
			}
		}
		catch (NoSuchItemException e)
		{
			// A missing item is logged and ignored, so validation still passes.
			Utility.printStackTrace(e);
		}
		return true;
	}
}
