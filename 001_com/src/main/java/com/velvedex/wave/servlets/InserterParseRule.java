package com.velvedex.wave.servlets;

import com.velvedex.ncw.i18n.NCWTranslator;
import com.velvedex.ncw.i18n.NCWTranslatorFactory;
import com.velvedex.wave.utility.Utility;

import java.util.List;
import java.util.Locale;

public abstract class InserterParseRule
{
  private NCWTranslatorFactory _tranFactory = NCWTranslatorFactory.getInstance();

  protected static final String _REMOVED_COMMENT_START
      = "<!-- INSERT:REMOVE_COMMENT_START -->";
  protected static final String _REMOVED_COMMENT_END
      = "<!-- INSERT:REMOVE_COMMENT_END -->";
  protected static final String _REMOVED_COMMENT_START_PART = "REMOVE_COMMENT_START -->";
  protected static final String _REMOVED_COMMENT_END_PART = "REMOVE_COMMENT_END -->";

  protected static final String _BAD_INSERT_COMMAND
      = "Bad insert command found: {0}";

  protected static final String _INSERT_START = "<!-- INSERT:";
  protected static final int _INSERT_START_LEN = _INSERT_START.length();


  /**
   * Abstract method inserts the token found in string at startPoint.
   * tokens is a List to which the parsed element is to be appended.
   * The parser is processing using the given Locale and its translations.
   */
  public abstract int insertToken(String string, int startPoint, List tokens,
      Locale locale);

  protected int commentOutRegion(String string, int startPoint, List tokens)
  {
    int index = indexOfIgnoringCase(string, _REMOVED_COMMENT_END, startPoint);
    if (index == -1) {
      // no end marker, so the rest of the string is commented out
      index = string.length() - _REMOVED_COMMENT_END.length();
    }
    // The removed region is replaced by an empty element.
    InserterParseElement element = new InserterParseElement("", 0);
    tokens.add(element);
    // The returned length counts from the start of "<!-- INSERT:", because startPoint sits just
    // past that 12-character prefix. For example, with startPoint 50 and the 34-character end
    // marker found at 100, it returns 100 + 34 - 50 + 12 = 96.
    return (index + _REMOVED_COMMENT_END.length() - startPoint
        + _INSERT_START_LEN);
  }

  /**
   * This pairs the number of characters consumed with the element produced.
   */
  protected class StandardParseElement {
    protected int _length = 1;
    protected InserterParseElement _element = null;

    StandardParseElement(int length, InserterParseElement element) {
      _length = length;
      _element = element;
    }

    int getLength() {
      return _length;
    }

    InserterParseElement getElement() {
      return _element;
    }

  }

  protected int processBadElement(String string, int startPoint, List tokens,
      Locale locale)
  {
    NCWTranslator translator = _tranFactory.getTranslator(locale, "inserterparserule");
    Utility.debug(0, "Translator loaded " + translator);
    InserterParseElement element = null;
    String badInsertCommand = null;
    int index = string.indexOf("-->", startPoint);
    if(index == -1) {
      // An unterminated command consumes the rest of the string.
      index = string.length(); // continue parsing from the end of the string
    } else {
      index += 3; // The index of where to continue parsing, it is after "-->"
    }
    // The leading "<" is written as "&lt;" so the bad command shows as text in HTML.
    badInsertCommand = translator.format("bad.insert.command", _BAD_INSERT_COMMAND, new Object[] { "&lt;!-- INSERT:" + string.substring(startPoint, index) });
    element = new InserterParseElement(badInsertCommand, -1);
    tokens.add(element);
    // This uses the same length convention as commentOutRegion: from the "<!-- INSERT:" prefix
    // through the closing "-->".
    return (index - startPoint + _INSERT_START_LEN);
  }

  /**
   * Handles the standard commands; returns -1 when none matches.
   */
  protected int parseStandardElements(String string, int startPoint,
    List tokens) {
    // startPoint is already past "<!-- INSERT:", so only the rest of the marker is compared.
    if (startsWithIgnoringCase(string, _REMOVED_COMMENT_START_PART, startPoint)) {
        return (commentOutRegion(string, startPoint, tokens));
    }
    return (-1);
  }

  /**
   * Returns index of substring searching for substring from fromIndex.
    * Ignores case of both arguments and returns offset if found. -1 is
    * returned if not found.
   */
  protected static int indexOfIgnoringCase(String string, String substring,
      int fromIndex) {
    int substringLength = substring.length();
    // limit is the last start that leaves room for the whole substring. When the substring is
    // longer than the string, limit is negative and the loop does not run.
    int limit = string.length() - substringLength;

    for (int i = fromIndex; i <= limit; i++) {
      if (string.regionMatches(true, i, substring, 0, substringLength)) {
        return (i);
      }
    }

    return (-1);
  }

  protected static boolean startsWithIgnoringCase(String string,
      String substring, int fromIndex) {
    // regionMatches returns false rather than throwing when fromIndex is out of range.
    return (string.regionMatches(true, fromIndex, substring, 0, substring.length()));
  }

}
