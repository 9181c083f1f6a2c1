/*
 * Reads view files in the older plain format: checkFormat accepts a header only if it has no
 * leading '#' and no "xml", and getView(String) parses the file under the views directory through
 * ParsedView and converts the result into a View.
 */
package com.velvedex.wave.view;

import com.velvedex.wave.utility.WebtopProps;

import java.io.InputStream;

class ViewFormat1 implements ViewDataFormat {
    static String viewsDir = WebtopProps.getInstance().getFileProperty("views.directory");

    ViewFormat1() {
        super();
    }

    /**
     * Files written by View.write() begin with VERSION_STRING, which starts with '#', so they are
     * rejected here.
     */
    public boolean checkFormat(String headerFormat) {
        // first reject if this is an XML view file or
        // the header has a # sign in
        return ((!headerFormat.startsWith("#")) && (headerFormat.indexOf("xml") == -1));
    }

    public View getView(InputStream stream) throws ViewCorruptException {
        return null;
    }

    /**
     * The file name is joined directly to viewsDir. Any exception from parsing or conversion is
     * rethrown as ViewCorruptException carrying only its message.
     */
    public View getView(String fileName) throws ViewCorruptException {
        ParsedView pView = null;
        View newView = null;
        
        try {
            pView = new ParsedView(viewsDir + fileName);
            newView = new View(pView);
        } catch (Exception Ex) {
            throw new ViewCorruptException(Ex.getMessage());
        }

        return newView;
    }

    public boolean isCurrentVersion() {
        return false;
    }
}
