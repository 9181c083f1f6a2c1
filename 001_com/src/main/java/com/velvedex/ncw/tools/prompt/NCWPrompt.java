package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Wrapper class allowing augmentation of embedded XML node for a prompt.
 */
public class NCWPrompt {
    private Nova _definition;

    /**
     * Holds the definition by reference; augmenters change this same Nova in place.
     */
    public NCWPrompt(Nova definition) {
        _definition = definition;
    }

    public Nova getDefinition() {
        return _definition;
    }
}
