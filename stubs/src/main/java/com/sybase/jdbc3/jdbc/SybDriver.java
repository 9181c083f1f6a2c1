// Stand-in for the event database's JDBC driver (Sybase jConnect) and the event server
// ("Object Server") behind it, and for the process-control server that PaLib notifies.
// Each jdbc:sybase:Tds:host:port is an in-process H2 database, made on first connect from
// objectserver.sql beside this class; the few statements that are not plain SQL are answered here.
package com.sybase.jdbc3.jdbc;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

public class SybDriver implements Driver
{
    private static final Pattern URL = Pattern.compile("jdbc:sybase:Tds:([^:/?]+):(\\d+).*");
    /** DATABASE_TO_UPPER=FALSE keeps the field names in their own case. */
    private static final String H2_OPTIONS =
        ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE";
    private static final String LOGIN_SQL = "select Passwd from master.names where Name = ?";

    private static final Pattern GET_PROP = Pattern.compile("(?is)get\\s+prop\\s+(\\S+)");
    private static final Pattern SHOW_PROPS = Pattern.compile("(?is)show\\s+props");
    private static final Pattern SYNC_TABLE = Pattern.compile("(?is)sync\\s+table\\s.*");
    /** One row: name, value, type; the value is second to last. */
    private static final String GET_PROP_SQL = "select PropName, case PropType when 1 then cast(BoolValue as varchar)"
        + " when 2 then cast(IntValue as varchar) else StringValue end as Value, PropType"
        + " from catalog.properties where PropName = ?";
    private static final String SHOW_PROPS_SQL = "select PropName, PropType, Description, BoolValue, IntValue, StringValue"
        + " from catalog.properties order by PropName";

    /** host:port of the servers made so far, of those stopped now, and how often each was stopped. */
    private static final Set<String> created = new HashSet<>();
    private static final Set<String> down = new HashSet<>();
    private static final Map<String, Integer> stops = new HashMap<>();
    private static final List<String> notifications = new ArrayList<>();

    static
    {
        try
        {
            DriverManager.registerDriver(new SybDriver());
        }
        catch(SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    private int version;

    /**
     * The version is only stored here and changes nothing in this stub, unlike jConnect, where
     * setVersion chooses which JDBC version's behaviour the driver's connections follow.
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * Stops the server at host:port: its open links report JZ006 and connects are refused.
     */
    public static synchronized void stopServer(String host, int port)
    {
        String key = host + ":" + port;
        down.add(key);
        stops.put(key, stops.getOrDefault(key, 0) + 1);
    }

    /**
     * Starts the server at host:port again, with the data it had; links lost by the stop stay lost.
     */
    public static synchronized void startServer(String host, int port)
    {
        down.remove(host + ":" + port);
    }

    /**
     * The process-control server's procedure (an alias in objectserver.sql): records the call.
     */
    public static synchronized int paNotification(int type, int id)
    {
        notifications.add("pa_PANotificationRPC(" + type + "," + id + ")");
        return 0;
    }

    /**
     * The pa_PANotificationRPC calls the process-control server has received, oldest first.
     */
    public static synchronized List<String> getNotifications()
    {
        return new ArrayList<>(notifications);
    }

    /**
     * Each host:port here is an in-process H2 memory database, built once from objectserver.sql;
     * user and password are checked against its master.names table. jConnect instead opens a TDS
     * network link to the server at that address.
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        Matcher m = URL.matcher(url == null ? "" : url);
        if(!m.matches())
            return null;
        String key = m.group(1) + ":" + m.group(2);
        String h2url = "jdbc:h2:mem:os_" + (m.group(1) + "_" + m.group(2)).replaceAll("\\W", "_") + H2_OPTIONS;
        Connection h2;
        int generation;
        synchronized(SybDriver.class)
        {
            if(down.contains(key))
                throw lostLink("java.net.ConnectException: Connection refused");
            h2 = new org.h2.Driver().connect(h2url, new Properties());
            if(created.add(key))
            {
                try(Reader script = new InputStreamReader(
                    SybDriver.class.getResourceAsStream("objectserver.sql"), StandardCharsets.UTF_8))
                {
                    RunScript.execute(h2, script);
                }
                catch(java.io.IOException e)
                {
                    created.remove(key);
                    h2.close();
                    throw new SQLException(e);
                }
            }
            generation = stops.getOrDefault(key, 0);
        }
        String password = info == null ? null : info.getProperty("password");
        try(PreparedStatement ps = h2.prepareStatement(LOGIN_SQL))
        {
            ps.setString(1, info == null ? null : info.getProperty("user"));
            ResultSet rs = ps.executeQuery();
            if(!rs.next() || !String.valueOf(rs.getString(1)).equals(String.valueOf(password)))
            {
                h2.close();
                throw new SQLException("JZ00L: Login failed.", "JZ00L");
            }
        }
        return (Connection)wrap(h2, Connection.class, key, generation);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && URL.matcher(url).matches();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 6;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    private static SQLException lostLink(String cause)
    {
        return new SQLException("JZ006: Caught IOException: " + cause, "JZ006");
    }

    private static Object wrap(Object target, Class<?> type, String key, int generation)
    {
        return Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class<?>[] {type},
            new Link(target, key, generation));
    }

    /**
     * Splits on the ';' outside quotes, dropping empty statements; a quote left open runs to the
     * end of the text, whose statement the database then rejects.
     */
    private static List<String> split(String sql)
    {
        List<String> parts = new ArrayList<>();
        char quote = 0;
        int start = 0;
        for(int i = 0; i <= sql.length(); i++)
        {
            char c = i < sql.length() ? sql.charAt(i) : ';';
            if(quote != 0 && i < sql.length())
            {
                if(c == quote)
                    quote = 0;
            }
            else if(c == '\'' || c == '"')
                quote = c;
            else if(c == ';')
            {
                String part = sql.substring(start, Math.min(i, sql.length())).trim();
                if(part.length() > 0)
                    parts.add(part);
                start = i + 1;
            }
        }
        return parts;
    }

    /**
     * A connection or statement of one server: reports JZ006 once the server was stopped, and
     * answers the statements that are not plain SQL.
     */
    private static class Link implements InvocationHandler
    {
        private final Object target;
        private final String key;
        private final int generation;
        private ResultSet own;

        Link(Object target, String key, int generation)
        {
            this.target = target;
            this.key = key;
            this.generation = generation;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if(method.getDeclaringClass() != Object.class && !name.equals("close") && !name.equals("isClosed"))
            {
                synchronized(SybDriver.class)
                {
                    if(down.contains(key) || stops.getOrDefault(key, 0) != generation)
                        throw lostLink("java.net.SocketException: Connection reset");
                }
            }
            if(target instanceof Statement && args != null && args.length == 1 && args[0] instanceof String
                && (name.equals("execute") || name.equals("executeQuery") || name.equals("executeUpdate")))
                return run((Statement)target, name, (String)args[0]);
            if(name.equals("getResultSet") && own != null)
                return own;
            Object result;
            try
            {
                result = method.invoke(target, args);
            }
            catch(InvocationTargetException e)
            {
                throw e.getCause();
            }
            if(result instanceof Statement)
                return wrap(result, method.getReturnType(), key, generation);
            return result;
        }

        private Object run(Statement st, String method, String sql) throws SQLException
        {
            boolean hasResult = false;
            int count = 0;
            own = null;
            for(String part : split(sql))
            {
                Matcher m = GET_PROP.matcher(part);
                if(SYNC_TABLE.matcher(part).matches())
                    continue; // nothing to bring up to date
                if(m.matches())
                {
                    PreparedStatement ps = st.getConnection().prepareStatement(GET_PROP_SQL);
                    ps.setString(1, m.group(1));
                    ps.closeOnCompletion();
                    own = ps.executeQuery();
                    hasResult = true;
                    continue;
                }
                own = null;
                hasResult = st.execute(SHOW_PROPS.matcher(part).matches() ? SHOW_PROPS_SQL : part);
                if(!hasResult)
                    count += st.getUpdateCount();
            }
            if(method.equals("executeUpdate"))
                return count;
            if(method.equals("execute"))
                return hasResult;
            ResultSet rs = !hasResult ? null : own != null ? own : st.getResultSet();
            if(rs == null)
                throw new SQLException("The statement gave no result set: " + sql);
            return rs;
        }
    }
}
