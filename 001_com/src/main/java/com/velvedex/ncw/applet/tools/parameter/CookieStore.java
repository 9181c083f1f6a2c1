package com.velvedex.ncw.applet.tools.parameter;

import com.velvedex.ncw.applet.utility.ClientLogger;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class CookieStore {
    private Applet _applet = null; // The applet whose document cookies are read

    public String getCookie() { //Get the document's cookie string
        // "?" is returned if the browser lookup throws, which callers then search like a real
        // cookie string and will not match a name in it.
        String cookie = "?";
        try {
            JSObject browser = JSObject.getWindow(getApplet());
            JSObject document = (JSObject) browser.getMember("document");
            cookie = (String) document.getMember("cookie");
            ClientLogger.log(3, "Read document cookies");
        } catch (Exception e) {
            ClientLogger.log(0, "Failed to read document cookie!");
            ClientLogger.logException(e);
        }
        return cookie;
    }

    public String getCookie(String name) { //Extract the value of the named cookie
        String cookie = getCookie();
        String search = name + "=";
        String value = "";
        if (cookie != null && cookie.length() > 0) { //Search for the name= value
            // The first occurrence that starts the string or follows ";" or " " wins, so "id="
            // does not match inside "userid=".
            int offset = cookie.indexOf(search);
            while (offset > 0 && cookie.charAt(offset - 1) != ';' && cookie.charAt(offset - 1) != ' ')
                offset = cookie.indexOf(search, offset + 1);
            if (offset != -1) { // if we find the cookie
                offset += search.length();
                // Example: for "a=1; b=2" and name "b", offset lands after "b=" and with no later
                // ";" the value runs to the end, giving "2".
                int end = cookie.indexOf(";", offset);
                //Cookie value is to end of the string or till the next ;
                if (end == -1) end = cookie.length();
                value = cookie.substring(offset, end);
            } else
                ClientLogger.log(0, "Did not find cookie: " + name);
        }
        // Logged even when the cookie was not found, in which case the returned value is "".
        ClientLogger.log(3, "Read cookie: " + name);
        return value;
    }

    //= Convenient get/set methods to access the Applet instance
    public Applet getApplet() {
        return _applet;
    }

    public void setApplet(Applet applet) {
        assert applet != null : "applet must not be null!";

        _applet = applet;
    }
}
