package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.waapi.WAAPIError;

/**
 * Called after common validation to check type-specific rules; implementations may also adjust
 * promptNova, for example its params child.
 */
interface SpecificPromptValidator {

	/**
	 * Prompt specific validation
	 * @param validator the parent validator
	 * @param promptNova the nova of the prompt to validate
	 * @param error error marker
	 * @param translator i18n translator
	 * @return <CODE>true</CODE> if validation succeeds without an error.
	 */
	boolean validateSpecific(PromptValidator validator, Nova promptNova, WAAPIError error, NCWTranslator translator);	

}
