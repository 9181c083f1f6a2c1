/*
 * Wraps ResourceBundle look-ups so that a missing bundle or a missing key falls back to the
 * caller's default instead of throwing. The first constructor uses the given locale and the normal
 * class path search. The second uses the JVM default locale and a class loader rooted at the
 * codebase URL, with this class's loader as its parent. Formatting uses the same locale as the
 * look-ups.
 */
package com.velvedex.ncw.i18n;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A translator over a ResourceBundle. Server side the bundle is found on the class path; in the
 * applet it is loaded from the applet's codebase. Without a bundle every look-up gives its default.
 */
class NCWTranslatorImpl implements NCWTranslator
{
    private Locale _locale;
    private ResourceBundle _bundle;

    NCWTranslatorImpl(Locale locale, String resourceName)
    {
        _locale = locale;
        try
        {
            _bundle = ResourceBundle.getBundle(resourceName, locale);
        }
        catch (MissingResourceException e)
        {
            // A missing bundle is stored as null, which str checks first.
            _bundle = null;
        }
    }

    NCWTranslatorImpl(URL codebase, String resourceName)
    {
        _locale = Locale.getDefault();
        try
        {
            // With parent-first delegation, a bundle that is also on the class path is found there
            // before the codebase is searched.
            _bundle = ResourceBundle.getBundle(resourceName, _locale,
                new URLClassLoader(new URL[] { codebase }, NCWTranslatorImpl.class.getClassLoader()));
        }
        catch (MissingResourceException e)
        {
            _bundle = null;
        }
    }

    public String str(String key, String defaultValue)
    {
        // A null key also returns the default, where getString would throw NullPointerException.
        if (_bundle == null || key == null)
        {
            return defaultValue;
        }
        try
        {
            return _bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            return defaultValue;
        }
    }

    /**
     * Looks up, then formats; e.g. the default "Found {0} rows" with args {1200} gives "Found
     * 1,200 rows" in an English locale.
     */
    public String format(String key, String defaultValue, Object[] args)
    {
        return format(str(key, defaultValue), args);
    }

    public String format(String pattern, Object[] args)
    {
        // A new MessageFormat is built on each call; a pattern with an unbalanced brace throws
        // IllegalArgumentException.
        return new MessageFormat(pattern, _locale).format(args);
    }

    public String formatNum(long number)
    {
        // Grouping follows the locale, e.g. 1234567 gives 1,234,567 for English and 1.234.567 for
        // German.
        return NumberFormat.getInstance(_locale).format(number);
    }

    public Locale getLocale()
    {
        return _locale;
    }
}
