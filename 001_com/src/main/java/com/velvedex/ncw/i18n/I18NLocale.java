/*
 * Resolves the request's locale, falling back to English (US) when the request gives none, and
 * stores or reads a chosen locale as a session attribute.
 */
package com.velvedex.ncw.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
  * Centralizes locale calculation
  */
public class I18NLocale {

  private static final Locale DEFAULT_LOCALE = new Locale("en", "us");
  private static final String LOCALE_SESSION_TAG = "login.locale";

  public static Locale getLocale(HttpServletRequest request) {
    Locale locale = request.getLocale();

    if (locale == null)
      return DEFAULT_LOCALE;

    return locale;
  }

  /**
   * Returns null if no locale was stored under the session key; it does not fall back to the
   * request or the default.
   */
  public static Locale getLocale(HttpSession session) {
    return (Locale) session.getAttribute(LOCALE_SESSION_TAG);
  }

  public static void setLocale(HttpSession session, Locale locale) {
    session.setAttribute(LOCALE_SESSION_TAG, locale);
  }
}
