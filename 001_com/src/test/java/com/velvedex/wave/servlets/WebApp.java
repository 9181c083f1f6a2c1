package com.velvedex.wave.servlets;

import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.wave.acl.TestProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app as the start command runs it, in embedded Jetty: its web.xml over a copy of
 * src/main/webapp, a copy of the profile (TestProfile) as user.install.root, and the realm NCW
 * over the profile's users file. Started once per test JVM; plus a small HTTP client that keeps
 * its session cookie and sends Basic authentication.
 */
public class WebApp
{
    private static Server _server;
    private static WebAppContext _context;
    private static String _base;
    private static File _webapp;

    /**
     * Starts the web app; usersLines are added to the profile's users file first.
     */
    public static synchronized void start(String... usersLines) throws Exception
    {
        if (_server != null)
            return;
        File profile = TestProfile.init();
        Path users = profile.toPath().resolve("etc/security/users.properties");
        for (String line : usersLines)
            Files.write(users, ("\n" + line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Path source = new File("src/main/webapp").isDirectory() ? new File("src/main/webapp").toPath()
            : new File("001_com/src/main/webapp").toPath();
        Path webapp = profile.toPath().resolve("webapp");
        try (Stream<Path> files = Files.walk(source))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path target = webapp.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        _webapp = webapp.toFile();

        _server = new Server(0);
        _context = new WebAppContext(webapp.toString(), "/");
        // the web app's classes are those of the test class path
        _context.setParentLoaderPriority(true);
        _context.setThrowUnavailableOnStartupException(true);
        HashLoginService realm = new HashLoginService("NCW", users.toString());
        _context.getSecurityHandler().setLoginService(realm);
        // JSP pages: apache-jsp's initializer, when it is on the class path (test dependency)
        try
        {
            _context.addBean(new org.eclipse.jetty.servlet.ServletContextHandler.Initializer(_context,
                (javax.servlet.ServletContainerInitializer) Class.forName("org.eclipse.jetty.apache.jsp.JettyJasperInitializer")
                    .getDeclaredConstructor().newInstance()), true);
        }
        catch (ClassNotFoundException e)
        {
        }
        _server.setHandler(_context);
        _server.start();
        // the data sources come up in the background
        for (int i = 0; i < 300 && NCWDataSourceFactory.getInstance().noDataSourceAvailable(); i++)
            Thread.sleep(100);
        _base = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort();
    }

    /** The web app's URL, e.g. http://localhost:41234 */
    public static String base()
    {
        return _base;
    }

    public static WebAppContext context()
    {
        return _context;
    }

    /** The web app's folder (file.base) */
    public static File webapp()
    {
        return _webapp;
    }

    /** The container's session with the given id */
    public static HttpSession session(String id)
    {
        return _context.getSessionHandler().getSession(id);
    }

    /**
     * A browser: sends Basic authentication when given a user, keeps its session cookie and follows
     * redirects within the web app.
     */
    public static class Browser
    {
        private final String _auth;
        private String _cookie;
        public int status;
        public String body;
        public String location;
        public String contentType;

        public Browser(String user, String password)
        {
            _auth = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        /** The id of this browser's session, or null */
        public String sessionId()
        {
            return _cookie == null ? null : _cookie.substring(_cookie.indexOf('=') + 1).replaceAll("\\..*", "");
        }

        public Browser get(String path) throws Exception
        {
            return send("GET", path, null, null, true);
        }

        public Browser getNoFollow(String path) throws Exception
        {
            return send("GET", path, null, null, false);
        }

        public Browser post(String path, String contentType, String content) throws Exception
        {
            return send("POST", path, contentType, content, true);
        }

        private Browser send(String method, String path, String contentType, String content, boolean follow) throws Exception
        {
            String url = path.startsWith("http") ? path : _base + path;
            for (int hops = 0; ; hops++)
            {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                if (_auth != null)
                    c.setRequestProperty("Authorization", _auth);
                if (_cookie != null)
                    c.setRequestProperty("Cookie", _cookie);
                if (content != null)
                {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = c.getOutputStream())
                    {
                        out.write(content.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = c.getResponseCode();
                List<String> cookies = c.getHeaderFields().get("Set-Cookie");
                if (cookies != null)
                    for (String cookie : cookies)
                        if (cookie.startsWith("JSESSIONID="))
                            _cookie = cookie.substring(0, cookie.indexOf(';'));
                location = c.getHeaderField("Location");
                this.contentType = c.getContentType();
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null)
                {
                    in.transferTo(bytes);
                    in.close();
                }
                body = bytes.toString("UTF-8");
                if (!follow || status != 302 || location == null || !location.startsWith(_base) || hops == 5)
                    return this;
                url = location;
                method = "GET";
                content = null;
            }
        }
    }
}
