/*
 * Checks a prompt Nova in WAAPI form before it is saved. Each field check is delegated to
 * PromptValidator, and any failed ValidationResult becomes a translated message in the caller's
 * WAAPIError. validate first requires the basic shape, then checks name, type, label, order and
 * localized in that order, stopping at the first failure. Last, it runs a type-specific validator
 * chosen from a map keyed by the prompt type. validateDuplicatePrompt and validatePromptExists are
 * separate name-only checks, and each method returns false exactly when it added a message.
 */
package com.velvedex.wave.tools;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.ncw.tooleditor.admin.PromptValidator;
import com.velvedex.ncw.tooleditor.admin.ValidationResult;
import com.velvedex.ncw.waapi.WAAPIError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * [Internal class]
 * Validation class for prompts in WAAPI format.
 */
class WAAPIPromptValidator {
    
    /**
     * Fallback text for every message here. {0} is the prompt name; the order and type checks pass
     * a second argument taken from the ValidationResult.
     */
    public static final String DEFAULT_ERROR_MSG = "Cannot save Prompt {0}";
    
    private PromptValidator _validator;
    /**
     * Maps each prompt type string to the validator for its type-specific fields. DynamicChoice
     * and RealTimeDynamicChoice get separate instances of the same class.
     */
    private Map<String, SpecificPromptValidator> _validatorFactory;
    
    WAAPIPromptValidator(){
        this._validator = new PromptValidator();

        // Specific validators...
        _validatorFactory = new HashMap<String, SpecificPromptValidator>();
        _validatorFactory.put("String", new StringSpecificValidator());
        _validatorFactory.put("Integer", new IntegerSpecificValidator());
        _validatorFactory.put("Float", new FloatSpecificValidator());
        _validatorFactory.put("Password", new PasswordSpecificValidator());
        _validatorFactory.put("Time", new TimeSpecificValidator());               
        _validatorFactory.put("MultilineString", new MultilineStringSpecificValidator());               
        _validatorFactory.put("Lookup", new LookupSpecificValidator());                 
        _validatorFactory.put("FormattedString", new FormattedStringSpecificValidator());                 
        _validatorFactory.put("FixedChoice", new FixedChoiceSpecificValidator());                 
        _validatorFactory.put("DynamicChoice", new DynamicChoiceSpecificValidator());                 
        _validatorFactory.put("RealTimeDynamicChoice", new DynamicChoiceSpecificValidator());                 
    }

    /**
     * Fails when PromptValidator reports the name as a duplicate, and adds the result's message
     * key formatted with the prompt name.
     */
    boolean validateDuplicatePrompt(String promptName, WAAPIError error, Locale locale) { 
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(locale, "prompteditor");
        ValidationResult duplResult = _validator.checkDuplicatePrompt(promptName);
        if (duplResult.hasError()) {
            error.addMessage(translator.format(duplResult.getMsgKey(), DEFAULT_ERROR_MSG, new String[]{promptName}));
            return false;
        }   
        return true;
    }
    
    public boolean validate(Nova promptNova, WAAPIError error, Locale locale) { 
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(locale, "prompteditor");
        boolean noError = true;
        // The shape check comes first because the later extractors and validateLocalized read
        // child 0 as the parameters node.
        noError = basicStructureIsValid(promptNova);
        if (!noError) {
            error.addMessage(translator.format("error.prompt.invalid", DEFAULT_ERROR_MSG, new String[] { PromptValidationHelper.extractName(promptNova) }));
            return false;
        }

        // The && chain short-circuits, so only the first failing field check adds a message. For
        // example, a bad label means order and localized are never checked.
        noError = validateName(promptNova, error, translator) && 
            validateType(promptNova, error, translator) &&
            validateLabel(promptNova, error, translator) && 
            validateOrder(promptNova, error, translator) &&
            validateLocalized(promptNova, error, translator);
        
        // The specific validator is looked up by the type string even when a field check failed,
        // but it runs only when all field checks passed.
        SpecificPromptValidator specificValidator = createSpecificPromptValidator(PromptValidationHelper.extractType(promptNova));
        return noError && specificValidator.validateSpecific(_validator, promptNova, error, translator);
    }
    
    /**
     * A missing localized value is not an error: the parameters node gets localized set to false,
     * which changes the Nova the caller goes on to use.
     */
    private boolean validateLocalized(Nova promptNova, WAAPIError error, NCWTranslator translator) {
        String promptLocalized = PromptValidationHelper.extractLocalized(promptNova);
        if (promptLocalized == null) { // Use default
            Nova paramsNova = promptNova.getNovaAt(0); // safe because validated basic structure
            paramsNova.setProperty("localized", Boolean.toString(false)); 
            return true;
        } else {
            ValidationResult localizedResult = _validator.checkLocalized(promptLocalized);
            if (localizedResult.hasError()) {
                error.addMessage(translator.format(localizedResult.getMsgKey(), DEFAULT_ERROR_MSG, new String[] {PromptValidationHelper.extractName(promptNova)}));
                return false;
            }
        }
        return true;
    }
    
    private boolean validateOrder(Nova promptNova, WAAPIError error, NCWTranslator translator) {
        String promptOrder = PromptValidationHelper.extractOrder(promptNova);
        ValidationResult orderResult = _validator.checkOrder(promptOrder);
        if (orderResult.hasError()) {
            // The first message parameter of the order result follows the prompt name as the
            // second format argument.
            error.addMessage(translator.format(orderResult.getMsgKey(), DEFAULT_ERROR_MSG, new String[] {PromptValidationHelper.extractName(promptNova), orderResult.getMsgParams()[0]}));
            return false;
        }
        return true;
    }

    private boolean validateLabel(Nova promptNova, WAAPIError error, NCWTranslator translator) {
        String promptLabel = PromptValidationHelper.extractLabel(promptNova);
        ValidationResult labelResult = _validator.checkLabel(promptLabel);
        if (labelResult.hasError()) {
            error.addMessage(translator.format(labelResult.getMsgKey(), DEFAULT_ERROR_MSG, new String[] {PromptValidationHelper.extractName(promptNova)}));
            return false;
        }
        return true;
    }

    private boolean validateType(Nova promptNova, WAAPIError error, NCWTranslator translator) {
        String promptType = PromptValidationHelper.extractType(promptNova);
        ValidationResult typeResult = _validator.checkType(promptType);
        if (typeResult.hasError()) {
            // As in validateOrder, the type result's first parameter is passed as the second
            // format argument.
            error.addMessage(translator.format(typeResult.getMsgKey(), DEFAULT_ERROR_MSG, new String[] {PromptValidationHelper.extractName(promptNova), typeResult.getMsgParams()[0]}));
            return false;
        }
        return true;
    }
    
    private boolean validateName(Nova promptNova, WAAPIError error, NCWTranslator translator) {
        String promptName = PromptValidationHelper.extractName(promptNova);
        ValidationResult nameResult = _validator.checkPromptName(promptName);
        if (nameResult.hasError()) {
            error.addMessage(translator.format(nameResult.getMsgKey(), DEFAULT_ERROR_MSG, new String[] {promptName}));
            return false;
        }
        return true;
    }

    /**
     * Fails when PromptValidator reports that the named prompt does not exist, and formats the
     * result's key with the prompt name.
     */
    public boolean validatePromptExists(String promptName, WAAPIError error, Locale locale) { 
        NCWTranslator translator = NCWTranslatorFactory.getInstance().getTranslator(locale, "prompteditor");
        ValidationResult existResult = _validator.checkPromptExists(promptName);
        if (existResult.hasError()) {
            error.addMessage(translator.format(existResult.getMsgKey(), WAAPIPromptValidator.DEFAULT_ERROR_MSG, new String[] {promptName}));
            return false;
        }   
        return true;
    }
    
    /**
     * True only when the node is a prompt, has a type property, and has a parameters node as its
     * first child. A null Nova fails here rather than reaching the extractors.
     */
    private boolean basicStructureIsValid(Nova promptNova) {
        if (promptNova == null ||
                !"prompt".equals(promptNova.getType()))
            return false;
        if (promptNova.getProperty("type", null) == null)
            return false;
        if (promptNova.getNovaCount() < 1)
            return false;
        if (!"parameters".equals(promptNova.getNovaAt(0).getType()))
            return false;
        return true;
    }
    
    /**
     * A plain map lookup keyed by the exact, case-sensitive type string.
     */
    private SpecificPromptValidator createSpecificPromptValidator(String type) {
        return _validatorFactory.get(type);
    }
}
