package com.velvedex.ncw.applet.tools.store;

/**
 * Object that reacts to events by taking some action.  Role in the
 * observer-observable pattern.
 *
 */
public interface PromptObserver {
    /**
     * Prompts call this on every verification, with SUCCESS or ERROR.
     */
    public void update(PromptEvent promptEvent);
}
