package com.velvedex.ncw.i18n;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
  * Use this class to retrieve a localized translation table
  */
public class NCWTranslatorFactory {

  /**
   * Created lazily under the class lock in getInstance.
   */
  private static NCWTranslatorFactory INSTANCE = null;

  // Keys combine the locale or codebase with the resource name
  private Map _translators = null;
  private Map _fileTranslators = null;

  private NCWTranslatorFactory() {
    // The maps are not synchronized; getTranslator callers share them under the instance lock.
    _translators = new HashMap();
    _fileTranslators = new HashMap();
  }

  /**
    * Retrieve the singleton instance of this class
    */
  public static synchronized NCWTranslatorFactory getInstance() {

    if (INSTANCE == null)
      INSTANCE = new NCWTranslatorFactory();

    return INSTANCE;
  } // getInstance

  /**
    * Retrieve a translator for the given locale and resource.
    */
  public synchronized NCWTranslator getTranslator(Locale locale, String resourceName) {
    // Get the default locale if none is available
    if (locale == null)
      locale = new Locale("en", "US");

    // The key is the locale string joined to the resource name, so "en_US" with "msgs" and "en_U"
    // with "Smsgs" share one key.
    NCWTranslator translator = (NCWTranslator) _translators.get(
      locale.toString() + resourceName);

    if (translator == null) {
      translator = new NCWTranslatorImpl(locale, resourceName);
      _translators.put(locale.toString() + resourceName, translator);
    }

    return translator;

  } // getTranslator


  /**
    * Retrieve a translator for the given codebase and resource.
    */
  public synchronized NCWTranslator getTranslator(URL codebase, String resourceName) {
    // Codebase and locale keys share one map, so a codebase string matching a locale string for
    // the same resource returns the same translator.
    NCWTranslator translator = (NCWTranslator) _translators.get(
      codebase.toString() + resourceName);

    if (translator == null) {
      translator = new NCWTranslatorImpl(codebase, resourceName);
      // A null codebase throws NullPointerException before anything is cached.
      _translators.put(codebase.toString() + resourceName, translator);
    }

    return translator;
  }

  /**
    * Retrieve a file translator corresponding to the given locale
    */
  public synchronized NCWFileTranslator getFileTranslator(Locale locale, String fileBase) {
    // Get the default locale if none is available
    if (locale == null)
      locale = new Locale("en", "US");

    // Keys join locale and base directory; a null fileBase becomes "null" in the key and the
    // configured path in the translator.
    NCWFileTranslator fileTranslator = (NCWFileTranslator) _fileTranslators.get(
      locale.toString() + fileBase);

    if (fileTranslator == null) {
      // Translators are cached forever and never evicted, one per locale and directory pair.
      fileTranslator = new NCWFileTranslatorImpl(locale, fileBase);
      _fileTranslators.put(locale.toString() + fileBase, fileTranslator);
    }

    return fileTranslator;
  }
} // NCWTranslatorFactory
