/*
 * Validates a lookup prompt by checking its file additional parameter, then removes any
 * errorMessage and defaultValue properties from the prompt's first child nova. Only the file check
 * decides the return value; the removals run either way, and a NoSuchItemException while removing
 * is only printed.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;
import com.velvedex.wave.utility.Utility;

class LookupSpecificValidator implements SpecificPromptValidator
{

  public boolean validateSpecific (PromptValidator validator,
                                   Nova promptNova,
                                   WAAPIError error,
                                   NCWTranslator translator)
  {

    boolean noError = validateFile(validator, promptNova, error, translator);

    String errorMsg = PromptValidationHelper.extractErrorMsg(promptNova);
    String defaultValue = PromptValidationHelper.extractDefaultValue(promptNova);

    // Each property is removed only when the helper reports it present; a failure on the first
    // removal skips the second.
    try
    {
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
   * On failure, one translated message with the prompt name as its only argument is added and
   * false is returned.
   */
  private boolean validateFile (PromptValidator validator,
                                Nova promptNova,
                                WAAPIError error,
                                NCWTranslator translator)
  {
    String file = PromptValidationHelper.extractAdditionalParam(promptNova, "file");
    ValidationResult errorMsgResult = validator.checkFile(file);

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
}
