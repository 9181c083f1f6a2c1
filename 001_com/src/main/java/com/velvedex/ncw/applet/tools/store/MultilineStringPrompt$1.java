/*
 * Declares an empty package-private class with no members.
 */
package com.velvedex.ncw.applet.tools.store;

class MultilineStringPrompt$1 {}
