/*
 * Validates a dynamic-choice prompt by checking its sqlCommand additional parameter. It then
 * removes any errorMessage and defaultValue properties from the prompt's first child nova. Only
 * the SQL check decides the return value; the removal runs either way, and a NoSuchItemException
 * during removal is only printed.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.wave.utility.Utility;

public class DynamicChoiceSpecificValidator implements SpecificPromptValidator
{

  public boolean validateSpecific (PromptValidator validator,
                                   Nova promptNova,
                                   WAAPIError error,
                                   NCWTranslator translator)
  {

    // Runs before the removals, so the check sees the prompt as submitted.
    boolean noError = validateSqlCmd(validator, promptNova, error, translator);

    String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
    String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);

    try
    {
      // Each property is removed only when the helper reports it present.
      if ( errorMsg != null )
      {
        promptNova.getNovaAt(0).removeProperty("errorMessage");
      }

      if ( defaultValue != null )
      {
        promptNova.getNovaAt(0).removeProperty("defaultValue");
      }
    }
    catch (NoSuchItemException e)
    {
      Utility.printStackTrace(e);
    }

    return noError;
  }

  /**
   * On failure, one translated message is added to error, with the prompt name as its only
   * argument, and false is returned.
   */
  private boolean validateSqlCmd (PromptValidator validator,
                                  Nova promptNova,
                                  WAAPIError error,
                                  NCWTranslator translator)
  {
    String sqlCmd = PromptValidationHelper.extractAdditionalParam(promptNova, "sqlCommand");
    ValidationResult sqlCmdResult = validator.checkSqlCmd(sqlCmd);

    if ( sqlCmdResult.hasError() )
    {
      error.addMessage(translator.format(sqlCmdResult.getMsgKey(),
                                         "Cannot save Prompt {0}",
                                         new String[] {PromptValidationHelper.extractName(promptNova)}));
      return false;
    }
    else
    {
      return true;
    }
  }
}
