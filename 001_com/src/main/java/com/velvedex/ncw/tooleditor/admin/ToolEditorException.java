package com.velvedex.ncw.tooleditor.admin;

/**
 * Thrown when a tool cannot be read, converted, saved, renamed or deleted.
 */
public class ToolEditorException extends Exception {

    public ToolEditorException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, as Exception does.
     */
    public ToolEditorException(Throwable cause) {
        super(cause);
    }
}
