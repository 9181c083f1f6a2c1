/*
 * Recognises version 2 view files by their exact first line and builds View objects from them. A
 * stream is parsed into a Nova by one shared WAVEDataParser and handed to View, while a file name
 * goes straight to the View constructor. Either path logs any failure and reports it as
 * ViewCorruptException.
 */
package com.velvedex.wave.view;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.WAVEDataParser;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.InputStream;

/**
 *  This class is responsible for handling version 2 view files
 *
 * @see View
 */
class ViewFormat2 implements ViewDataFormat, ViewConstants {
    /**
     * Static, so every ViewFormat2 instance and every call share this one parser.
     */
    static WAVEDataParser _wdp = new WAVEDataParser();

    public boolean checkFormat(String headerFormat) {
        // Matching is exact and case-sensitive against either of two whole header strings, so
        // extra whitespace or text rejects the header. A null header returns false rather than
        // throwing.
        return("#View file for Wave:Format Version 2.0.0".equals(headerFormat) ||
               "#697378bf33707cb4782a79b7852a61ad876d82b77f396aad757e82b84d2a59b7857774bc336078ba867382b6333b41781d".equals(headerFormat));
    }

    public View getView(InputStream stream) throws ViewCorruptException {
        Nova data;

        try {
            data = _wdp.parseInputStream(stream);

            try {
                stream.close();
            } catch (Exception Ex) {
            }

            return new View(data);
        } catch (ParseException Pe) {
            LogFile.println("Error parsing view file: " + Pe.getMessage());
        } catch (Exception Ex) {
            LogFile.println("Error parsing view file");
        }

        // Each catch falls through to here, so callers only ever see ViewCorruptException.
        throw new ViewCorruptException("View file is corrupt");
    }

    public View getView(String fileName) throws ViewCorruptException {
        Utility.debug(11, "ViewFormat2: processing " + fileName + " .........starting.");

        View newView = null;

        try {
            newView = new View(fileName);
        } catch (Exception Ex) {
            LogFile.println("Error processing view file:" + fileName);

            throw new ViewCorruptException("View file is corrupt");
        }

        Utility.debug(11, "ViewFormat2: processing " + fileName + " .........done.");

        return newView;
    }

    /**
     * Because this returns true, ViewTable.addViewFromFile never rewrites a file loaded through
     * this handler.
     */
    public boolean isCurrentVersion() {
        return true;
    }
}
