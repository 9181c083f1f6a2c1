package com.velvedex.ncw.tools.prompt;

/**
 * Signals a serious problem while metamorphosing a prompt. Used when the augmenter encounters a serious (i.e. unexpected)
 * problem.
 */
public class PromptAugmenterException extends Exception {
    /**
     * Checked exception that augmenters throw; the build step turns it into an error response
     * instead of letting it propagate.
     */
    public PromptAugmenterException() {
        super();
    }

    public PromptAugmenterException(String message) {
        super(message);
    }

    public PromptAugmenterException(Throwable cause) {
        super(cause);
    }

    public PromptAugmenterException(String message, Throwable cause) {
        super(message, cause);
    }
}
