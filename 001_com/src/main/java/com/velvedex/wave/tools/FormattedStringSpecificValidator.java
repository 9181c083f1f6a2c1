/*
 * Validates a formatted-string prompt by checking the errorMessage and then the format additional
 * parameter, joined by &&. After the checks, a missing defaultValue is set to an empty string on
 * the first child nova. The fill-in runs whether the checks pass or fail, and only the checks
 * decide the result.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;

class FormattedStringSpecificValidator implements SpecificPromptValidator
{

  public boolean validateSpecific (PromptValidator validator,
                                   Nova promptNova,
                                   WAAPIError error,
                                   NCWTranslator translator)
  {

    // && short-circuits: if the error message fails, the format is not checked, so at most one
    // message is added per call.
    boolean noError = validateErrorMsg(validator, promptNova, error, translator) &&
                      validateFormat(validator, promptNova, error, translator);

    // Runs after the checks whatever they returned; an existing default is kept unchanged.
    String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);
    if ( defaultValue == null )
    {
      // we set it to empty String
      Nova paramsNova = promptNova.getNovaAt(0);
      paramsNova.setProperty("defaultValue", "");
    }

    return noError;
  }

  private boolean validateErrorMsg (PromptValidator validator,
                                    Nova promptNova,
                                    WAAPIError error,
                                    NCWTranslator translator)
  {
    // On failure, one message with the prompt name as its only argument is added.
    String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
    ValidationResult errorMsgResult = validator.checkErrorMessage(errorMsg);

    if ( errorMsgResult.hasError() )
    {
      error.addMessage(translator.format(errorMsgResult.getMsgKey(),
                                         "Cannot save Prompt {0}",
                                         new String[] {PromptValidationHelper.extractName(promptNova)}));
      return false;
    }
    else
    {
      return true;
    }

  }

  /**
   * On failure, the message takes the prompt name and the first message parameter of the result,
   * so a failing format result must carry at least one parameter.
   */
  private boolean validateFormat (PromptValidator validator,
                                  Nova promptNova,
                                  WAAPIError error,
                                  NCWTranslator translator)
  {
    String format = PromptValidationHelper.extractAdditionalParam(promptNova, "format");
    ValidationResult formatResult = validator.checkFormat(format);

    if ( formatResult.hasError() )
    {
      error.addMessage(translator.format(formatResult.getMsgKey(),
                         "Cannot save Prompt {0}",
                         new String[] {PromptValidationHelper.extractName(promptNova),
                        formatResult.getMsgParams()[0]} ));
      return false;
    }
    else
    {
      return true;
    }
  }

}
