package com.velvedex.wave.view;

/**
 * One version of the .view file format. ViewTable picks the format whose
 * checkFormat accepts the first line of a file.
 */
interface ViewDataFormat
{
    /**
     * Receives the first line of the file; it should accept only the header of its own version.
     */
    boolean checkFormat(String headerFormat);

    View getView(String fileName) throws ViewCorruptException;

    /** False for an old format: views read through it are written back in the current one. */
    boolean isCurrentVersion();
}
