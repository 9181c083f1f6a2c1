package com.velvedex.wave.view;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncoweb.nova.ParseException;
import com.velvedex.ncoweb.nova.XMLSAXDataParser;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Description: This class is responsible for handling view files stored as xml.<BR>
   A new XMLSAXDataParser object is created to parse each stream. <BR>
 */
class ViewFormat3 implements ViewDataFormat {
   
    protected static String DATA_FORMAT_STRING = "xml";

    static XMLSAXDataParser _xdp = null;

    /**
     *Returns true if the headerFormat String contains the DATA_FORMAT_STRING defined
     *
     * @param headerFormat String
     * @return boolean
     */
    public boolean checkFormat(String headerFormat) {

        // This is a substring test, so any first line containing "xml" anywhere is taken as this
        // format. A null header throws NullPointerException.
        return headerFormat.indexOf(DATA_FORMAT_STRING) != -1;
    }

    /**
     * Creates a new View and returns it
     *
     * @param stream InputStream
     * @throws ViewCorruptException
     * @return View
     */
    public View getView(InputStream stream) throws ViewCorruptException {
        Nova data;
        try {
            data = null;
            Utility.debug(5, "ViewFormat3: getView(InputStream stream )");

                // A new parser is built for each call, but it is stored in a shared static field,
                // so two concurrent calls can overwrite each other's reference.
                _xdp = new XMLSAXDataParser();

                data = _xdp.parseInputStream(stream);

            try {
                // Closing is best effort and happens only after a successful parse; on any
                // exception the stream stays open.
                stream.close();
            } catch (Exception Ex) {}

                return new View(data);
            } catch (ParseException Pe) {

            LogFile.println("Error parsing view file: " + Pe.getMessage());
            LogFile.println("ParseException in ViewFormat3 : " + Pe.getMessage());
        } catch (javax.xml.parsers.ParserConfigurationException pce) {
            LogFile.println("Error parsing view file: " + pce.getMessage());
            LogFile.println("ParserConfigurationException in ViewFormat3 : " + pce.getMessage());
        } catch (Exception Ex) {
            LogFile.println("Error parsing view file");
            LogFile.println("Exception in ViewFormat3 : " + Ex.getMessage());
        }

        // Every failure path above only logs, then falls through to this single corrupt-view
        // exception.
        throw new ViewCorruptException("View file is corrupt");
    }

    /**
     * Creates a new View based on the fileName and returns it
     *
     * @param fileName String
     * @throws ViewCorruptException
     * @return View
     */
    public View getView(String fileName) throws ViewCorruptException {
        Utility.debug(11, "ViewFormat3: processing " + fileName + " .........starting.");

        View newView = null;

        try {
            newView = new View(fileName);
        } catch (Exception Ex) {
            // Unlike ViewFormat2, the stack trace is printed before the failure is turned into
            // ViewCorruptException.
            com.velvedex.wave.utility.Utility.printStackTrace(Ex);
            LogFile.println("Error processing view file:" + fileName);

            throw new ViewCorruptException("View file is corrupt");
        }

        Utility.debug(11, "ViewFormat3: processing " + fileName + " .........done.");

        return newView;
    }

    protected static InputStream getFile(String fileName) throws IOException {
        return new FileInputStream(fileName);
    }

    protected static OutputStream getFileOut(String fileName) throws IOException {
        return new FileOutputStream(fileName);
    }

    public boolean isCurrentVersion() {
        return true;
    }
}
