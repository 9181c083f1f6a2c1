/*
 * Validates a float prompt in two checks joined by &&: first the errorMessage, then the default
 * value. A missing defaultValue is written as an empty string into the first child nova and
 * accepted without a float check. Each failing check adds one translated message naming the prompt
 * to error and returns false.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;

class FloatSpecificValidator implements SpecificPromptValidator
{

    public boolean validateSpecific (PromptValidator validator,
                                     Nova promptNova,
                                     WAAPIError error,
                                     NCWTranslator translator)
    {

      // && short-circuits: if the error message fails, the default value is neither checked nor
      // filled in, so at most one message is added per call.
      boolean noError = validateErrorMsg(validator, promptNova, error, translator) &&
                        validateDefaultValue(validator, promptNova, error, translator);

      return noError;
    }

    private boolean validateErrorMsg (PromptValidator validator,
                                      Nova promptNova,
                                      WAAPIError error,
                                      NCWTranslator translator)
    {
      // The error message is checked whether or not it is present; the validator decides what a
      // null value means.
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

    private boolean validateDefaultValue (PromptValidator validator,
                                          Nova promptNova,
                                          WAAPIError error,
                                          NCWTranslator translator)
    {
      String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);
      // A missing default counts as valid and is replaced by an empty string, so
      // checkFloatDefaultValue only ever sees a present value.
      if ( defaultValue == null )
      {
        // we set it to empty String
        Nova paramsNova = promptNova.getNovaAt(0);
        paramsNova.setProperty("defaultValue", "");
        return true;
      }

      ValidationResult defaultValResult = validator.checkFloatDefaultValue(defaultValue);

      // The failure message takes the prompt name and the first message parameter of the result,
      // so that result must carry at least one parameter.
      if ( defaultValResult.hasError() )
      {
        error.addMessage(translator.format(defaultValResult.getMsgKey(),
                                           "Cannot save Prompt {0}",
                                           new String[] {PromptValidationHelper.extractName(promptNova),
                                                         defaultValResult.getMsgParams()[0]}));
        return false;
      }
      else
      {
        return true;
      }
    }
  
}
