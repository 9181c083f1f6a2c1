package com.velvedex.ncw.i18n;

import java.util.Locale;

/**
 * The translated strings of one resource for one locale. Every look-up names an English
 * default, used when the resource holds no translation.
 */
public interface NCWTranslator
{
    String str(String key, String defaultValue);

    /**
     * The translation of key (or defaultValue) as a MessageFormat pattern filled with args.
     */
    String format(String key, String defaultValue, Object[] args);

    /**
     * Here the first argument is the pattern itself; nothing is looked up.
     */
    String format(String pattern, Object[] args);

    String formatNum(long number);

    Locale getLocale();
}
