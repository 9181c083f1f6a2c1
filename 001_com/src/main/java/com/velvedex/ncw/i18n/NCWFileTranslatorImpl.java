/*
 * Maps a file name to a locale-specific path under a base directory. It tries a language and
 * country subdirectory first, then a language subdirectory, then the base directory itself.
 * Language and country are lowercased once at construction, and a null base directory defaults to
 * the configured system file path.
 */
package com.velvedex.ncw.i18n;

import com.velvedex.wave.utility.WebtopProps;

import java.io.File;
import java.util.Locale;

/**
  * Implement file lookup by locale
  */
class NCWFileTranslatorImpl implements NCWFileTranslator {
  protected String _country;
  protected String _language;
  protected String _baseDirName;

  protected NCWFileTranslatorImpl(Locale locale, String baseDirName) {
    if (baseDirName == null)
      baseDirName = WebtopProps.getInstance().getFileProperty("systemfile.path");

    _baseDirName = baseDirName;

    // getCountry returns an empty string when the locale has no country, so the length checks in
    // getPathName decide whether the country tier is tried.
    _country = locale.getCountry().toLowerCase();
    _language = locale.getLanguage().toLowerCase();

    /*
     * Keep only the part of the language code before any underscore.
     */
    if ((_language != null) && (_language.indexOf("_") != -1))
      _language = _language.substring(0, _language.indexOf("_"));
  }

  protected NCWFileTranslatorImpl(Locale locale, File baseDir) {
    this(locale, baseDir.getAbsolutePath());
  }

  public File getFile(String fileName) {
    return new File(getPathName(fileName));
  }

  public String getPathName(String fileName) {

    String pathName = "";
    File dataFile = null;

    if ((_language != null) && (_country != null) && (_language.length() != 0) && (_country.length() != 0)) {

      pathName = _baseDirName + File.separator + _language;

      // English skips the country folder: fr_CA gives base/fr/ca/name, while en_GB gives
      // base/en/name.
      if (_language.equals("en"))
        pathName += File.separator + fileName;
      else
        pathName += File.separator + _country +
          File.separator + fileName;

      dataFile = new File(pathName);

      if (!(dataFile.exists() && dataFile.isFile()))
        dataFile = null;
    }

    // Try the language only variant
    if ((dataFile == null)
      && (_language != null)
      && (_language.length() != 0)) {

      // No separator is added after the base directory here, so the base name must already end in
      // one for this path to be nested.
      pathName = _baseDirName + _language + File.separator + fileName;
      dataFile = new File(pathName);

      if (!(dataFile.exists() && dataFile.isFile()))
        dataFile = null;
    }

    // Assume in base dir.
    if (dataFile == null)
      pathName = _baseDirName + fileName;

    // Under a demo2 base directory, use forward slashes and start the path
    // at the demo2 part.
    int idx = _baseDirName.indexOf("demo2");

    // The slash replacement keeps the string length, so idx still marks where demo2 starts.
    if (idx != -1) {
      String pathText = pathName;
      pathName = pathText.replaceAll("\\\\", "/");
      pathName = pathName.substring(idx);
    }

    return pathName;
  } // getPathName
}
