package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.Nova;

/**
 * No augmentation is done.
 */
class IdentityAugmenter implements PromptAugmenter {
    /* (non-Javadoc)
     * @see com.velvedex.ncw.tools.prompt.PromptAugmenter#augment(com.velvedex.ncw.tools.prompt.NCWPrompt,
     * 		com.velvedex.ncoweb.nova.Nova)
     */
    public void augment(NCWPrompt prompt, Nova promptReq) {
        // NOOP
    }
}
