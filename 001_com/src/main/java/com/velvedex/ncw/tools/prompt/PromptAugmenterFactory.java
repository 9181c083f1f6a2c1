/*
 * Maps a prompt type to the PromptAugmenter that fills out its definition, held in a lazily
 * created singleton. The constructor builds the static type table only when none is set, so a
 * table installed by setAugmenters before the first getInstance call is kept. Mapped augmenters
 * are shared across requests.
 */
package com.velvedex.ncw.tools.prompt;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the augmenter for a prompt type.
 */
class PromptAugmenterFactory {
    private static PromptAugmenterFactory _instance;
    private static Map<String, PromptAugmenter> _augmenters;

    private PromptAugmenterFactory() {
        if (_augmenters == null) {
            _augmenters = new HashMap<String, PromptAugmenter>();
            _augmenters.put(PromptConstants.DEF_TYPE_DYNCHOICE_VALUE, new ChoiceTranslationAugmenter(new DynamicChoiceAugmenter()));
            _augmenters.put(PromptConstants.DEF_TYPE_REALTIMEDYNCHOICE_VALUE, new ChoiceTranslationAugmenter(new DynamicChoiceAugmenter()));
            _augmenters.put(PromptConstants.DEF_TYPE_LOOKUP_VALUE, new ChoiceTranslationAugmenter(new LookupAugmenter()));
        }
    }

    static synchronized PromptAugmenterFactory getInstance() {
        if (_instance == null)
            _instance = new PromptAugmenterFactory();

        return _instance;
    }

    PromptAugmenter createAugmenter(String type) {
        // Unmapped types, such as FixedChoice or String, get a new identity augmenter wrapped for
        // translation on each call.
        PromptAugmenter augmenter = _augmenters.get(type);
        if (augmenter == null)
            // Don't augment - also do translation
            augmenter = new ChoiceTranslationAugmenter(new IdentityAugmenter());

        return augmenter;
    }

    /**
     * Used in unit testing to force replacement of dependent components.
     * 
     * @param augmenters
     */
    static void setAugmenters(Map<String, PromptAugmenter> augmenters) {
        _augmenters = augmenters;
    }
}
