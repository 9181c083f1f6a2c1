package com.velvedex.ncw.tools.prompt;

import com.velvedex.ncoweb.nova.Nova;

/**
 * Interface for classes which enrich prompt objects. Enrichment simply means adding data to the Nova embedded in the Prompt. 
 */
interface PromptAugmenter {
    /**
     * Enrich the prompt with information from the request.
     * 
     * @param prompt The object containing the prompt.
     * @param promptReq The Nova used to configure the prompt.
     * @throws PromptAugmenterException if the augmentation fails.
     */
    public void augment(NCWPrompt prompt, Nova promptReq) throws PromptAugmenterException;
}
