package com.velvedex.wave.acl;

import com.velvedex.wave.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A copy of the shipped profile (001_com/src/main/profile) in a temporary folder, set up once per
 * test JVM the way WebtopStartServlet does it (user.install.root, profile.root, server.init into
 * the System properties) before any singleton reads its settings; plus tiny session and request
 * objects for the session calls.
 */
public class TestProfile
{
    private static File _root;

    /**
     * Synchronized and guarded by _root, so the copy and the System properties are made once per
     * JVM. Later calls return the same folder.
     */
    public static synchronized File init() throws Exception
    {
        if (_root == null)
        {
            // Works with either the module folder or the repository root as working directory.
            Path source = new File("src/main/profile").isDirectory() ? new File("src/main/profile").toPath()
                : new File("001_com/src/main/profile").toPath();
            Path root = Files.createTempDirectory("ncwprofile");
            try (Stream<Path> files = Files.walk(source))
            {
                for (Path p : (Iterable<Path>) files::iterator)
                {
                    // Files.walk yields a folder before its contents, so each directory exists
                    // before its files are copied.
                    Path target = root.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p))
                        Files.createDirectories(target);
                    else
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The copy is removed at JVM exit, not per test class. All classes share one profile
            // and see each other's changes.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(root)));
            System.setProperty("user.install.root", root.toString());
            System.setProperty("profile.root", root.toString());
            // the web app folder (the servlet context's real path, ending with a separator)
            Files.createDirectories(root.resolve("webapp"));
            System.setProperty("file.base", root.resolve("webapp") + File.separator);
            // Read only after the roots and file.base are set, and before any singleton reads its
            // settings.
            Utility.loadSystemProperties(root + "/etc/webtop/server.init");
            _root = root.toFile();
        }
        return _root;
    }

    private static void delete(Path root)
    {
        try (Stream<Path> files = Files.walk(root))
        {
            // Reverse order deletes files before their folders. Failures are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException e)
        {
        }
    }

    /**
     * A session with the given id whose values live in a map; invalidate() makes it throw
     * IllegalStateException as a container's does.
     */
    public static HttpSession session(String id)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        // A one-element array, so the lambda can change the flag.
        boolean[] invalid = { false };
        return (HttpSession) Proxy.newProxyInstance(TestProfile.class.getClassLoader(), new Class[] { HttpSession.class },
            (proxy, method, args) -> {
                String name = method.getName();
                // getId and toString still answer after invalidate; every other call then throws.
                if (name.equals("getId"))
                    return id;
                if (name.equals("toString"))
                    return "session " + id;
                if (invalid[0])
                    throw new IllegalStateException("invalidated");
                switch (name)
                {
                    case "invalidate": invalid[0] = true; return null;
                    case "getValue": case "getAttribute": return values.get(args[0]);
                    case "putValue": case "setAttribute": values.put((String) args[0], args[1]); return null;
                    case "removeValue": case "removeAttribute": values.remove(args[0]); return null;
                    // Identity hash and equality let the proxy serve as a map key.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    // Any other method answers null. One with a primitive result, such as
                    // getMaxInactiveInterval, then throws NullPointerException.
                    default: return null;
                }
            });
    }

    /**
     * A request for the given URI from the local host.
     */
    public static HttpServletRequest request(String uri)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(TestProfile.class.getClassLoader(), new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getRequestURI": return uri;
                    case "getRemoteHost": return "localhost";
                    case "getRemoteAddr": return "127.0.0.1";
                    // As with the session, a method with a primitive result throws
                    // NullPointerException here.
                    default: return null;
                }
            });
    }
}
