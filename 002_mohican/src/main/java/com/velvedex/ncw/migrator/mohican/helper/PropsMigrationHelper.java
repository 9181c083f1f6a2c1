package com.velvedex.ncw.migrator.mohican.helper;

import com.velvedex.ncw.migrator.mohican.util.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites a new-format properties file by taking values from an old Properties set, line by line,
 * and reports which old properties were never consumed.
 */
public class PropsMigrationHelper {

    /*
     * Properties lines (optionally commented out) matched by this pattern
     * capture the property key in group 1; the value is not captured.
     */
    private static final String PROPS_REGEX = "^#?([\\w\\.]+) *[:=].*";

    private Pattern _propPattern;

    private List _ignoreList = null;

    private boolean _printIgnoredComment = true;

    private Map _propsMap = null;

    private static final String CLASSNAME = "PropsMigrationHelper";
    private SimpleLogger _logger;

    public PropsMigrationHelper() {
        _propPattern = Pattern.compile(PROPS_REGEX);
        _logger = SimpleLogger.getInstance();
    }

    public void setIgnoreList(List ignoreList) {
        _ignoreList = ignoreList;
    }

    public void setPrintIgnoredComment(boolean printIgnoredComment) {
        _printIgnoredComment = printIgnoredComment;
    }

    public void setPropsMapping(Map propsMap) {
        _propsMap = propsMap;
    }

    /**
     * 
     * @param oldProps -
     *            Migrator should not modify this
     */
    public Properties migrateProperties(File newPropsFile,
            File newPropsFileBak, Properties oldProps) throws IOException {
        // Works on a clone so the caller's oldProps is left untouched; entries are removed from
        // the clone as they are migrated.
        Properties remainingProps = (Properties) oldProps.clone();

        BufferedReader newReader = null;
        PrintWriter newWriter = null;

        try {
            // The template is read from the backup file and the result written over newPropsFile,
            // so both must be different files or the template would be truncated before it is
            // read.
            newReader = new BufferedReader(new FileReader(newPropsFileBak));
            newWriter = new PrintWriter(new FileWriter(newPropsFile));
            String newPropsFileLine = null;
            while ((newPropsFileLine = newReader.readLine()) != null) {
                // Lines are trimmed before matching, so output lines lose their leading and
                // trailing whitespace even when copied unchanged.
                newPropsFileLine = newPropsFileLine.trim();
                migrateProperty(newPropsFileLine, newWriter, remainingProps);
            }
        } finally {
            if (newReader != null)
                try {
                    newReader.close();
                } catch (IOException e) {
                    _logger.logException(e, CLASSNAME, "Caught exception");
                }
            if (newWriter != null)
                newWriter.close();
        }

        // Holds only the old properties that no template line referred to, for use with
        // appendUnrecognisedProps.
        return remainingProps;
    }

    /*
     * postcond: oldProps does not contain any properties that have been
     * migrated.
     */
    private void migrateProperty(String newPropsFileLine,
            PrintWriter newWriter, Properties oldProps) {
        assert newPropsFileLine != null : "Null newPropsFileLine";
        assert newWriter != null : "Null newWriter";
        assert oldProps != null : "Null oldProps";

        // Commented-out lines such as "#foo.bar=1" also match, so a commented template entry is
        // replaced by an active migrated line.
        Matcher propMatcher = _propPattern.matcher(newPropsFileLine);

        if (!propMatcher.matches()) {
            /*
             * do not carry out any migration on the line, and just copy as is
             * intothe results file
             */
            newWriter.println(newPropsFileLine);
            return;
        }

        String newPropName = propMatcher.group(1);
        // The template key is mapped back to the old key through the props map, falling back to
        // the same name.
        String oldPropName = getOldPropName(newPropName);
        String oldPropValue = oldProps.getProperty(oldPropName);
        if (oldPropValue != null) {

            // If this property is ignored then don't migrate old value
            if ((_ignoreList != null) && (_ignoreList.contains(oldPropName))) {
                _logger.log(2, CLASSNAME, oldPropName
                        + " property not migrated.");
                if (_printIgnoredComment) {
                    newWriter.println("# " + "Property not migrated.");
                }
                newWriter.println(newPropsFileLine);
            } else {
                newWriter.println("# " + "Migrated from Webtop 1.3.x");
                // Written with ":" as separator; the old value is escaped so that Properties.load
                // reads it back unchanged.
                newWriter.println(newPropName + ":" + escapeValue(oldPropValue));
            }
        } else {

            /*
             * do not carry out any migration on the line, and just copy as is
             * into the results file
             */
            newWriter.println(newPropsFileLine);
        }

        // Runs for every matching line, even when no old value existed, so a key seen twice in the
        // template is migrated only at its first occurrence.
        oldProps.remove(oldPropName);
    }

    private String getOldPropName(String newPropName) {
        assert newPropName != null : "Null newPropName";

        String oldPropName = newPropName;
        if (_propsMap != null) {
            // A key present in the map with a null value also falls back to the new name.
            oldPropName = (String) _propsMap.get(newPropName);
            if (oldPropName == null)
                oldPropName = newPropName;

        }
        return oldPropName;
    }

    /*
     * Escapes a value so that Properties.load reads it back unchanged: a backslash and a leading
     * blank get a backslash, line breaks, tabs and characters outside printable ASCII become
     * unicode escapes.
     */
    private String escapeValue(String value) {
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || (c == ' ' && i == 0)) {
                escaped.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /*
     * postcond (unrecognisedProps unchanged)
     */
    public void appendUnrecognisedProps(Properties unrecognisedProps, File file)
            throws IOException {
        // Nothing is written, not even the note, when there is nothing to report.
        if (unrecognisedProps.size() < 1)
            return;

        PrintWriter writer = null;

        /*
         * 1) append unrecognisedProps to file 2) close the file
         */
        try {
            // Opened in append mode so the note goes after the already migrated content.
            writer = new PrintWriter(new FileWriter(file, true));

            /*
             * append note to file
             */
            writer.println();
            writer.println("# " + "NOTE:");
            writer
                    .println("# "
                            + "The migrator does not recognize the following properties. Please check against");
            writer.println("# "
                    + "the Adminstrator Guide that they are still valid.");
            writer.println();

            /*
             * write out properties
             */
            Set keySet = unrecognisedProps.keySet();
            String[] keyArray = (String[]) keySet.toArray(new String[keySet
                    .size()]);
            // Sorted so the listing order is stable regardless of hashing order.
            Arrays.sort(keyArray);

            String key;
            for (int i = 0; i < keyArray.length; i++) {
                key = keyArray[i];
                // Each entry is written commented out, so the appended properties have no effect
                // until a user reviews them.
                writer.println("# " + key + ":"
                        + escapeValue(unrecognisedProps.getProperty(key)));
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
