package com.velvedex.ncw.datasource.definition;

import com.velvedex.wave.utility.LogFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Reads the default data source names from a text file: one name a line, most preferred first;
 * blank lines and lines starting with '#' are skipped.
 */
public class NCWDefaultDataSourceListProviderFileReader implements NCWDefaultDataSourceListProvider
{
    protected String _filePath = null;

    public void setFilePath(String filePath)
    {
        _filePath = filePath;
    }

    /**
     * @return the names, or null (logged) when no file is set or it cannot be read
     */
    public List getDefaultDataSourceList()
    {
        List names = new Vector();
        try
        {
            // A null path, a missing file or bytes that are not valid UTF-8 all end in the catch
            // below.
            for (Iterator i = Files.readAllLines(Paths.get(_filePath), StandardCharsets.UTF_8).iterator(); i.hasNext(); )
            {
                // Lines are trimmed first, so whitespace-only lines count as blank, "  # x" counts
                // as a comment, and stored names carry no surrounding spaces.
                String line = ((String) i.next()).trim();
                if (line.length() != 0 && !line.startsWith("#"))
                    names.add(line);
            }
        }
        catch (Exception e)
        {
            LogFile.println("NCWDefaultDataSourceListProviderFileReader: unable to read the default datasource list file "
                    + _filePath + ". " + e);
            // Null rather than an empty list, so callers can tell an unreadable file from an empty
            // one.
            return null;
        }
        return names;
    }
}
