/*
 * Holds the AEL applet's menu labels and their mnemonic letters as static constants. Each label is
 * read once, when the class is initialised, from the "ael.uiresources" bundle in the locale that
 * ResourceManager holds at that moment. ResourceManager.setLocale must therefore run before this
 * class is first used, or the labels stay in the earlier locale.
 */
package com.velvedex.wave.applets.ael.resources;

/**
 * The applet's menu labels and mnemonics; its images are found beside this class.
 */
public class Resources
{
    private static final String BUNDLE = "ael.uiresources";

    /**
     * Mnemonics are fixed letters, not bundle entries, so a translated label keeps these keys.
     */
    public static final String ALERTS_STRING = str("menu.alerts.label", "Alerts");
    public static final char ALERTS_MNEMONIC = 'A';
    public static final String INFORMATION_STRING = str("menu.alerts.information.label", "Information");
    public static final char INFORMATION_MNEMONIC = 'I';
    public static final String JOURNAL_STRING = str("menu.alerts.journal.label", "Journal");
    public static final char JOURNAL_MNEMONIC = 'J';
    public static final String FILTER_STRING = str("menu.alerts.quickfilter.label", "Quick Filter");
    public static final char FILTER_MNEMONIC = 'Q';
    public static final String FILTER_EQUALS_STRING = str("menu.quickfilter.equals.label", "Equals");
    public static final char FILTER_EQUALS_MNEMONIC = 'E';
    public static final String FILTER_NOT_EQUALS_STRING = str("menu.quickfilter.notequals.label", "Not Equals");
    public static final char FILTER_NOT_EQUALS_MNEMONIC = 'N';
    public static final String FILTER_GREATER_THAN_STRING = str("menu.quickfilter.greaterthan.label", "Greater Than");
    public static final char FILTER_GREATER_THAN_MNEMONIC = 'G';
    /**
     * This label and the less-than-or-equals label have no mnemonic constant, unlike the other
     * filter labels.
     */
    public static final String FILTER_GREATER_THAN_EQUALS_STRING =
            str("menu.quickfilter.greaterthanequals.label", "Greater Than or Equals");
    public static final String FILTER_LESS_THAN_STRING = str("menu.quickfilter.lessthan.label", "Less Than");
    public static final char FILTER_LESS_THAN_MNEMONIC = 'L';
    public static final String FILTER_LESS_THAN_EQUALS_STRING =
            str("menu.quickfilter.lessthanequals.label", "Less Than or Equals");
    public static final String FILTER_LIKE_STRING = str("menu.quickfilter.like.label", "Like");
    public static final char FILTER_LIKE_MNEMONIC = 'K';
    public static final String FILTER_NOT_LIKE_STRING = str("menu.quickfilter.notlike.label", "Not Like");
    public static final char FILTER_NOT_LIKE_MNEMONIC = 'T';
    public static final String FILTER_OFF_STRING = str("menu.quickfilter.off.label", "Filter Off");
    public static final char FILTER_OFF_MNEMONIC = 'O';

    private Resources()
    {
    }

    /**
     * Falls back to the default when the bundle or key is missing, because ResourceManager catches
     * MissingResourceException; for example, a missing "menu.alerts.label" yields "Alerts".
     */
    private static String str(String key, String defaultValue)
    {
        return ResourceManager.getStringResource(BUNDLE, key, defaultValue);
    }
}
