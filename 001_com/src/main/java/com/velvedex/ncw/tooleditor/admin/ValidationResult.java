package com.velvedex.ncw.tooleditor.admin;

/**
 * The outcome of one validation check: no error, or the message key of the error and the
 * arguments of its message.
 */
public class ValidationResult {

    /**
     * Shared instance. hasError looks only at the key, so a result with params but no key is not
     * an error.
     */
    public static final ValidationResult NO_ERROR = new ValidationResult(null, null);

    private String _msgKey;
    private String[] _msgParams;

    public ValidationResult(String msgKey, String[] msgParams) {
        _msgKey = msgKey;
        _msgParams = msgParams;
    }

    public boolean hasError() {
        return _msgKey != null;
    }

    public String getMsgKey() {
        return _msgKey;
    }

    public String[] getMsgParams() {
        return _msgParams;
    }
}
