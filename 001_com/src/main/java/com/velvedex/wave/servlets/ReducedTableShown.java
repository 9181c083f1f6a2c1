/*
 * Supplies the file name, mutex handling and fallback content that the CachedSystemFile superclass
 * uses to produce the reducedtableshown.html page. getReducedTableShownString is the public entry,
 * and it returns the superclass's parsed output for a data source and locale.
 */
package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.NCWTranslator;

import java.util.Locale;

public class ReducedTableShown extends CachedSystemFile {

   protected static final String _FALL_BACK_PAGE = "Reduced Table Shown";
   
   protected String _fileName = "reducedtableshown.html";
   /**
    * Static, so a mutex passed to setUseMutex is shared by every instance; UseMutex is true once
    * one has been set.
    */
   protected static Object _mutex = null;

   public  ReducedTableShown(Object mutex) {
      super(mutex, new ReducedTableShownRule());
   }

   protected String getFileName() {
      return _fileName;
   }

   protected String getFallBackPageContent(Locale locale) {
      // The translation comes from the reducedtableshown bundle under key reduced.table.shown,
      // with _FALL_BACK_PAGE passed as the default text.
      NCWTranslator translator = _tranFactory.getTranslator(locale, "reducedtableshown");
      return ("<p>" + translator.str("reduced.table.shown", _FALL_BACK_PAGE) + "</p>");
   }

   protected void setUseMutex(Object mutexObject) {
      _mutex = mutexObject;
   }

   protected boolean UseMutex() {
      return (_mutex != null);
   }

   protected Object getMutexObject() {
      return _mutex;
   }

   public String getReducedTableShownString(ParseDataSource source, Locale locale) {
      return getParsedOutput(source, locale);
   }

}
