/*
 * Stand-in for the browser's LiveConnect bridge, netscape.javascript.JSObject of the Java Plug-in
 * (JDK 17's own jdk.jsobject class has no getWindow(Applet)). There is no browser here: a window
 * or document is a plain object whose members are kept in a map, and every request the applet
 * makes of it (reading or setting a member, eval, a call) is RECORDED in a list the host reads
 * with getRecord(); no script is run. Each window starts with a "document" (whose "cookie" the
 * host sets) and "closed" = false. A script that calls window.open or self.open gives a new popup
 * window, as the browser's open does; its document calls (open, writeln, close) are recorded too.
 * The JDK's jdk.jsobject module owns this package, so the code that uses this class is compiled
 * and run with --limit-modules java.se (adding any other jdk.* module it needs): then this class
 * is the one seen.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JSObject
{
    private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<Applet, JSObject>();

    private static final Pattern OPEN = Pattern.compile("\\b(?:window|self)\\.open\\s*\\(");

    private final String _name;

    private final List<String> _record;

    private final Map<String, Object> _members = new HashMap<String, Object>();

    private JSObject(String name, List<String> record)
    {
        _name = name;
        _record = record;
    }

    private static JSObject newWindow(String name, List<String> record)
    {
        JSObject window = new JSObject(name, record);
        JSObject document = new JSObject(name + ".document", record);
        document._members.put("cookie", "");
        window._members.put("document", document);
        window._members.put("closed", Boolean.FALSE);
        return window;
    }

    /**
     * The window of the page that holds the applet; one per applet, kept while the applet lives.
     */
    public static JSObject getWindow(Applet applet)
    {
        synchronized (WINDOWS)
        {
            JSObject window = WINDOWS.get(applet);
            if (window == null)
            {
                window = newWindow("window", Collections.synchronizedList(new ArrayList<String>()));
                WINDOWS.put(applet, window);
            }
            return window;
        }
    }

    public synchronized Object getMember(String name)
    {
        _record.add("get " + _name + "." + name);
        return _members.get(name);
    }

    public synchronized void setMember(String name, Object value)
    {
        _record.add("set " + _name + "." + name + " = " + value);
        _members.put(name, value);
    }

    /**
     * Records the script; a window.open/self.open in it answers a new popup window.
     */
    public Object eval(String script)
    {
        _record.add("eval " + _name + ": " + script);
        // No script runs in this stub, unlike the real eval, which evaluates it in the browser; a
        // window.open or self.open match gives a new popup, else null.
        return OPEN.matcher(script).find() ? newWindow("popup", _record) : null;
    }

    public Object call(String method, Object[] args)
    {
        String list = args == null ? "" : Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        _record.add("call " + _name + "." + method + "(" + list + ")");
        // Always null in this stub, unlike the real call, which runs the JavaScript method and
        // returns its result.
        return null;
    }

    /**
     * What the applet asked of this window, its document and its popups, in order.
     */
    public List<String> getRecord()
    {
        synchronized (_record)
        {
            return new ArrayList<String>(_record);
        }
    }
}
