package com.velvedex.wave.view;

import java.io.InputStream;

/**
 * One version of the .view file format. ViewTable picks the format whose
 * checkFormat accepts the first line of a file.
 */
interface ViewDataFormat
{
    boolean checkFormat(String headerFormat);

    View getView(InputStream stream) throws ViewCorruptException;

    View getView(String fileName) throws ViewCorruptException;

    /** False for an old format: views read through it are written back in the current one. */
    boolean isCurrentVersion();
}
