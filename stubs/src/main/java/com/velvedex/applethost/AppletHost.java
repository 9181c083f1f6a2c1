/*
 * Stand-in for the browser with its Java plug-in, the host of the AEL applet: it logs in to the
 * web app, reads the applet's parameters from the AELView page of an entity (the params["..."]
 * lines that Embed writes), and runs the applet named there in a window with an AppletStub (its
 * parameters, the web app's classes/ folder as code base) and an AppletContext. As with the
 * plug-in, the applet's own HTTP requests carry the log-in (java.net.Authenticator) and the
 * session cookie (java.net.CookieHandler); the page's document.cookie is that cookie too.
 * Documents the applet opens and what it asks of the page's JavaScript are printed, not shown.
 * The applet's classes must be on the class path; they are loaded by name.
 *
 * Run (under Xvfb where there is no display), with the JVM option --limit-modules java.se so the
 * netscape.javascript stand-in is the one seen:
 *   java --limit-modules java.se -cp "stubs/target/classes:001_com/target/webapp/classes/*" com.velvedex.applethost.AppletHost
 *        http://localhost:8080/ctx/ user password entity
 */
package com.velvedex.applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext
{
    private static final Pattern PARAM = Pattern.compile("params\\[\"(.*?)\"\\] = \"(.*?)\";");

    private final URL _page;
    private final Map<String, String> _params;
    private Applet _applet;

    private AppletHost(URL page, Map<String, String> params)
    {
        _page = page;
        _params = params;
    }

    public static void main(String[] args) throws Exception
    {
        URL base = new URL(args[0].endsWith("/") ? args[0] : args[0] + "/");
        final String user = args[1];
        final String password = args[2];
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
        Authenticator.setDefault(new Authenticator()
        {
            protected PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(user, password.toCharArray());
            }
        });
        read(new URL(base, "Login/"));
        URL page = new URL(base, "AELView/" + URLEncoder.encode(args[3], "UTF-8").replace("+", "%20"));
        Map<String, String> params = new HashMap<String, String>();
        Matcher matcher = PARAM.matcher(read(page));
        while (matcher.find())
        {
            params.put(matcher.group(1).toLowerCase(), unescape(matcher.group(2)));
        }
        if (!params.containsKey("code"))
        {
            throw new IllegalStateException("No applet on " + page);
        }
        StringBuffer cookie = new StringBuffer();
        for (HttpCookie c : cookies.getCookieStore().get(base.toURI()))
        {
            cookie.append(cookie.length() > 0 ? "; " : "").append(c.getName()).append("=").append(c.getValue());
        }
        start(new AppletHost(page, params), cookie.toString());
    }

    private static void start(final AppletHost host, final String cookie) throws Exception
    {
        String code = host._params.get("code").replaceAll("\\.class$", "");
        final Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        host._applet = applet;
        applet.setStub(host);
        ((JSObject) JSObject.getWindow(applet).getMember("document")).setMember("cookie", cookie);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JFrame frame = new JFrame("AEL - " + host._params.get("entityname"));
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(applet);
                frame.setSize(900, 500);
                applet.init();
                frame.setVisible(true);
                applet.start();
            }
        });
        // print what the applet asks of the page's JavaScript, as it comes
        int printed = 0;
        while (true)
        {
            List<String> record = JSObject.getWindow(applet).getRecord();
            for (; printed < record.size(); printed++)
            {
                System.out.println("page: " + record.get(printed));
            }
            Thread.sleep(500);
        }
    }

    private static String read(URL url) throws Exception
    {
        InputStream in = url.openStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Undoes Embed's JavaScript escapes (backslash-u plus four hex digits).
     */
    private static String unescape(String value) throws UnsupportedEncodingException
    {
        StringBuffer out = new StringBuffer();
        Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(value);
        while (matcher.find())
        {
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    // AppletStub

    public boolean isActive()
    {
        // Always true here, even before init and start, unlike the Java plug-in, where an applet
        // is active only from just before start until just before stop.
        return true;
    }

    public URL getDocumentBase()
    {
        return _page;
    }

    public URL getCodeBase()
    {
        try
        {
            return new URL(_page, _params.get("codebase"));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name)
    {
        return _params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url)
    {
        // Always null in this stub, unlike the Java plug-in, which hands back a clip that can be
        // played.
        return null;
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        return name.equals(_params.get("name")) ? _applet : null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(_applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument " + url + " in " + target);
    }

    public void showStatus(String status)
    {
        System.out.println("status: " + status);
    }

    /**
     * The stream is dropped here, unlike the Java plug-in, which keeps streams under their keys
     * for applets of the same code base.
     */
    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        // Always null, since setStream keeps nothing, unlike the Java plug-in, which returns the
        // stream stored under the key.
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.<String>emptyList().iterator();
    }
}
