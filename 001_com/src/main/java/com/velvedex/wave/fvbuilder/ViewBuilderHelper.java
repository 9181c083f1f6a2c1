/*
 * Both lookups use one translator helper, which uses the JVM default locale when the locale is
 * null; the array form fetches the translator once for all fields.
 */
package com.velvedex.wave.fvbuilder;

import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;

import java.util.Locale;

/**
 * Default column titles of views: the translation of "column.title.<field>" in the
 * filterviewbuilder resources, the field name itself by default.
 */
public class ViewBuilderHelper {

    private ViewBuilderHelper() {
    }

    public static String getDefaultTitleForColumn(String fieldName, Locale locale) {
        return getTranslator(locale).str("column.title." + fieldName, fieldName);
    }

    public static String[] getDefaultTitlesForColumns(String[] fieldNames, Locale locale) {
        NCWTranslator translator = getTranslator(locale);
        // Titles keep the input order: for {"Node", "Tally"}, titles[0] is Node's title and
        // titles[1] is Tally's, each the field name when it has no translation; an empty array
        // gives an empty result.
        String[] titles = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            titles[i] = translator.str("column.title." + fieldNames[i], fieldNames[i]);
        }
        return titles;
    }

    private static NCWTranslator getTranslator(Locale locale) {
        return NCWTranslatorFactory.getInstance().getTranslator(locale == null ? Locale.getDefault() : locale,
                "filterviewbuilder");
    }
}
