package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Enriches a prompt by deferring to another {@see PromptAugmenter} and then localising the result.
 * <p>
 * If the localized flag of the parameters Nova is set, the label, and depending on the prompt type
 * the error message and default value, are translated. For choice prompt types the labels of the
 * choice items are translated as well; the item values are unchanged.
 */
class ChoiceTranslationAugmenter implements PromptAugmenter {
    /**
     * Does the type-specific work first; every translation in augment acts on what this augmenter
     * has already put into the definition.
     */
    private PromptAugmenter _augmenter;

    /**
     * Prompt types whose choice item labels are translated. Lookup is not listed, so choices built
     * from a file keep their labels.
     */
    private Collection<String> _choiceTranslatables;
    /**
     * Prompt types whose error message is translated; types not listed keep the stored text.
     */
    private Collection<String> _errorMessageTranslatables;
    /**
     * Prompt types whose default value is translated. Only free-text types are listed, so a
     * numeric or time default is never turned into localized text.
     */
    private Collection<String> _defaultValueTranslatables;

    /**
     * @param augmenter The augmenter doing most of the work.
     */
    public ChoiceTranslationAugmenter(PromptAugmenter augmenter) {
        _augmenter = augmenter;

        // For those prompts which require translation on choice list
        _choiceTranslatables = new HashSet<String>();
        _choiceTranslatables.add(PromptConstants.DEF_TYPE_DYNCHOICE_VALUE);
        _choiceTranslatables.add(PromptConstants.DEF_TYPE_FIXEDCHOICE_VALUE);
        _choiceTranslatables.add(PromptConstants.DEF_TYPE_REALTIMEDYNCHOICE_VALUE);

        // For those which require translation on error message.
        _errorMessageTranslatables = new HashSet<String>();
        _errorMessageTranslatables.add(PromptConstants.DEF_TYPE_STRING_VALUE);
        _errorMessageTranslatables.add(PromptConstants.DEF_TYPE_INTEGER_VALUE);
        _errorMessageTranslatables.add(PromptConstants.DEF_TYPE_FLOAT_VALUE);
        _errorMessageTranslatables.add(PromptConstants.DEF_TYPE_TIME_VALUE);
        _errorMessageTranslatables.add(PromptConstants.DEF_TYPE_MULTILINESTRING_VALUE);
        _errorMessageTranslatables.add(PromptConstants.DEF_TYPE_FORMATTEDSTRING_VALUE);

        // For those which require translation on default value.
        _defaultValueTranslatables = new HashSet<String>();
        _defaultValueTranslatables.add(PromptConstants.DEF_TYPE_STRING_VALUE);
        _defaultValueTranslatables.add(PromptConstants.DEF_TYPE_MULTILINESTRING_VALUE);
    }

    /* (non-Javadoc)
     * @see com.velvedex.ncw.tools.prompt.PromptAugmenter#augment(com.velvedex.ncw.tools.prompt.NCWPrompt, com.velvedex.ncoweb.nova.Nova)
     */
    public void augment(NCWPrompt prompt, Nova promptReq) throws PromptAugmenterException {
        // Leave it to another to actually do the work
        _augmenter.augment(prompt, promptReq);

        // No need for translation.
        if (! checkLocalize(prompt))
            return;

        // The locale comes from the request, not the definition, so one stored prompt can be
        // served in several languages.
        Locale locale = (Locale)promptReq.getAttributeValueByName("locale");

        if (locale == null) {
            LogFile.println("WARNING ChoiceTranslationAugmenter.augment() Locale not found, using default locale.");
            locale = Locale.getDefault();
        }

        // Translation changes this Nova in place, so the stored definition held by the prompt is
        // what gets rewritten.
        Nova promptDef = prompt.getDefinition();
        try {
            String promptName = (String)promptDef.getProperty(PromptConstants.DEF_NAME_PROP);
            Utility.debug(1, "ChoiceTranslationAugmenter.augment() Translating augmentation for Prompt " + promptName);

            // Core properties and choice labels use separate resource bundles: the data bundle for
            // label, error message and default value, and the conversions bundle for item labels.
            translateCoreProperties(promptName, promptDef, getCoreTranslator(locale));
            translateChoices(promptName, promptDef, getTranslator(locale));
        } catch (NoSuchItemException nsie) {
            // A missing property in the definition turns the whole request into an augmenter
            // failure; nothing is partly reported.
            throw new PromptAugmenterException(nsie);
        }
        Utility.debug(5, "Augmented Prompt: {0}", new Object[]{promptDef});
    }

    /**
     * Translates the labels of the choice items in situ.
     * @param promptName the name of the prompt, used as key prefix.
     * @param promptDef the prompt definition Nova.
     * @param translator the translator to use.
     * @throws NoSuchItemException
     */
    private void translateChoices(String promptName, Nova promptDef, NCWTranslator translator) throws NoSuchItemException {
        // A definition with no type property leads to NoSuchItemException here, which augment
        // wraps as a PromptAugmenterException.
        String promptType = (String)promptDef.getProperty(PromptConstants.DEF_TYPE_PROP);

        // Do nothing if we don't have a prompt type suitable for translation.
        if (! _choiceTranslatables.contains(promptType))
            return;

        List<Nova> choiceNovas = promptDef.getChildrenByName(PromptConstants.CHOICE_NODE);
        int numChoiceNova = choiceNovas.size();
        if (numChoiceNova < 1) {
            LogFile.println("WARNING ChoiceTranslationAugmenter.augment() No " + PromptConstants.CHOICE_NODE + " Nova found.");
            return;
        }

        // Every choice child is visited, so a definition holding several choice Novas has all of
        // its items translated.
        for (Nova choice : choiceNovas) {
            List<Nova> itemNovas = choice.getChildrenByName(PromptConstants.ITEM_NODE);
            // Only the label is translated, the value attribute is unchanged.
            for (Nova item : itemNovas) {
                String value = (String)item.getProperty(PromptConstants.ITEM_VALUE_PROP);

                // The key is the prompt name plus the item value, e.g. "severity.5", and the
                // current label is the fallback. Two items with the same value therefore share one
                // translation.
                String localisedLabel = translator.str(promptName + "." + value, (String)item.getProperty(PromptConstants.ITEM_LABEL_PROP));
                item.setProperty(PromptConstants.ITEM_LABEL_PROP, localisedLabel);
            }
        }
    }

    /**
     * Translates the label and, depending on the prompt type, the error message and default value.
     * @param promptName the name of the prompt, used as key prefix.
     * @param promptDef the prompt definition Nova.
     * @param translator the translator to use.
     * @throws NoSuchItemException
     */
    private void translateCoreProperties(String promptName, Nova promptDef, NCWTranslator translator) throws NoSuchItemException {
        String promptType = (String)promptDef.getProperty(PromptConstants.DEF_TYPE_PROP);
        // Takes the first parameters child as the parameters Nova; checkLocalize has already
        // checked that one exists.
        Nova paramsNova = promptDef.getChildrenByName(PromptConstants.PARAM_NODE).get(0);

        // The label property is translated for every type
        String localisedLabel = translator.str(promptName + "." + PromptConstants.PARAM_LABEL_PROP, (String)paramsNova.getProperty(PromptConstants.PARAM_LABEL_PROP));
        paramsNova.setProperty(PromptConstants.PARAM_LABEL_PROP, localisedLabel);

        if (_errorMessageTranslatables.contains(promptType)) {
            String localisedErrorMsg = translator.str(promptName + "." + PromptConstants.PARAM_ERRORMESSAGE_PROP, (String)paramsNova.getProperty(PromptConstants.PARAM_ERRORMESSAGE_PROP));
            paramsNova.setProperty(PromptConstants.PARAM_ERRORMESSAGE_PROP, localisedErrorMsg);
        }

        if (_defaultValueTranslatables.contains(promptType)) {
            String localisedDefaultVal = translator.str(promptName + "." + PromptConstants.PARAM_DEFAULTVALUE_PROP, (String)paramsNova.getProperty(PromptConstants.PARAM_DEFAULTVALUE_PROP));
            paramsNova.setProperty(PromptConstants.PARAM_DEFAULTVALUE_PROP, localisedDefaultVal);
        }
    }


    /**
     * Checks whether the prompt's parameters Nova is flagged as localized.
     * @param prompt the prompt to check.
     * @return true if the prompt should be translated, false otherwise.
     */
    private boolean checkLocalize(NCWPrompt prompt) {
        // Runs after the delegate augmenter, so a definition without parameters is still augmented
        // but left untranslated.
        List<Nova> paramsNovaList = prompt.getDefinition().getChildrenByName(PromptConstants.PARAM_NODE);

        if (paramsNovaList.size() < 1) {
            LogFile.println("ERROR ChoiceTranslationAugmenter.checkLocalize() No " + PromptConstants.PARAM_NODE + " Nova found.");
            return false;
        }

        // A missing flag means no translation; only a value that parses as "true", in any case,
        // enables it.
        String localized = (String)paramsNovaList.get(0).getProperty(PromptConstants.PARAM_LOCALIZED_PROP, null);
        if (localized == null) {
            LogFile.println("WARNING ChoiceTranslationAugmenter.augment() Unable to find localized property.");
            return false;
        }

        return Boolean.parseBoolean(localized);
    }

    /**
     * Obtains a reference to the required translator.
     */
    NCWTranslator getTranslator(Locale locale) {
        // A translator is fetched from the factory on every call; no translator is kept between
        // requests.
        NCWTranslatorFactory tranFactory = NCWTranslatorFactory.getInstance();
        NCWTranslator translator = tranFactory.getTranslator(locale, PromptConstants.RESOURCE_DYNAMIC_NAME);

        return translator;
    }


    /**
     * Obtains a reference to the core data values translator.
     */
    NCWTranslator getCoreTranslator(Locale locale) {
        NCWTranslatorFactory tranFactory = NCWTranslatorFactory.getInstance();
        NCWTranslator translator = tranFactory.getTranslator(locale, PromptConstants.RESOURCE_DATA_NAME);

        return translator;
    }
}
