package com.velvedex.ncw.taglibs.utility;

/**
 * Names shared by the browser-conditional section tag and its extra-info class. The browser
 * acronyms the tag accepts are "fx", "ie" and "ns" (every other browser).
 */
public interface BrowserConditionalNames
{
}
