package com.velvedex.wave.acl;

import java.io.LineNumberReader;
import java.util.Hashtable;

/**
 * One format of the legacy users file. UserTable gives the file's first line to checkFormat of
 * each format in turn, and the first that accepts it parses the rest into UserNodes by name.
 */
public interface UserDataFormat
{
    /**
     * The header line written at the top of a file in this format.
     */
    String getVersionString();

    /**
     * Must accept only its own header, since the first format that accepts it wins.
     */
    boolean checkFormat(String headerString);

    Hashtable parseDataFile(LineNumberReader fileReader);
}
