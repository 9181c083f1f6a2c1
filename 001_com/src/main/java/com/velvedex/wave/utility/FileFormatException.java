package com.velvedex.wave.utility;

/**
 * A data file whose header or layout matches no known format.
 */
public class FileFormatException extends Exception
{
    /**
     * Checked, so code reading such a file must handle or declare it.
     */
    public FileFormatException(String message)
    {
        super(message);
    }
}
