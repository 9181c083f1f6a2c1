/*
 * Validates a fixed-choice prompt with the validator's choice check. It then removes any
 * errorMessage from the prompt's first child nova and ensures a defaultValue exists, setting an
 * empty string when the helper finds none. The cleanup and the fill-in run whatever the check
 * returns, and only the check decides the result.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.wave.utility.Utility;

class FixedChoiceSpecificValidator implements SpecificPromptValidator
{

  public boolean validateSpecific (PromptValidator validator,
                                   Nova promptNova,
                                   WAAPIError error,
                                   NCWTranslator translator)
  {

    boolean noError = validateChoice(validator, promptNova, error, translator);

    String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);

    try
    {
      // Removed only when present; a NoSuchItemException from removeProperty is printed and the
      // default-value step still runs.
      if ( errorMsg != null )
      {
        promptNova.getNovaAt(0).removeProperty("errorMessage");
      }
    }
    catch (NoSuchItemException e)
    {
      Utility.printStackTrace(e);
    }

    String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);
    // Any existing default is kept unchanged; only a missing one is written as an empty string.
    if ( defaultValue == null )
    {
      // we set it to empty String
      Nova paramsNova = promptNova.getNovaAt(0);
      paramsNova.setProperty("defaultValue", "");
    }

    return noError;

  }

  /**
   * On failure, the message takes two arguments, the prompt name and the first message parameter
   * of the result, so a failing result must carry at least one parameter.
   */
  private boolean validateChoice (PromptValidator validator,
                                  Nova promptNova,
                                  WAAPIError error,
                                  NCWTranslator translator)
  {
    ValidationResult choicesResult = validator.checkChoices(promptNova);

    if ( choicesResult.hasError() )
    {
      error.addMessage(translator.format(choicesResult.getMsgKey(),
                                         "Cannot save Prompt {0}",
                                         new String[] {PromptValidationHelper.extractName(promptNova),
                                                       choicesResult.getMsgParams()[0]}));
      return false;
    }
    else
    {
      return true;
    }
  }
}
