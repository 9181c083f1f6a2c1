/*
 * Carries a result type, ERROR or SUCCESS, and a message. The prompts here leave the message null
 * on success and fill it from the errorMessage parameter on error.
 */
package com.velvedex.ncw.applet.tools.store;

public class PromptEvent {
    /**
     * Enum class to represent the type of the PromptEvent.
     *
     */
    public static enum Type {

        ERROR,
        SUCCESS}
    ;
    private Type _type;
    private String _message;

    public PromptEvent(Type type, String message) {
        _type = type;
        _message = message;
    }

    public Type getType() {
        return _type;
    }

    public String getMessage() {
        return _message;
    }
}
