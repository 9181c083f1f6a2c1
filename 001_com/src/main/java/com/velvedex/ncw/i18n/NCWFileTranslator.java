package com.velvedex.ncw.i18n;

import java.io.File;

/**
 * Finds the version of a file for a locale.
 */
public interface NCWFileTranslator
{
    File getFile(String fileName);

    String getPathName(String fileName);
}
