/*
 * Sets up the test environment for the tool tests and offers builders and SQL helpers for one data
 * source. init prepares the profile, then points the data source definitions at the profile copy,
 * then waits for the first resync. The SQL helpers look the data source up by name each time, so
 * init must run first.
 */
package com.velvedex.ncw.tools;

import static org.junit.Assert.assertEquals;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceFactory;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryRequest;
import com.velvedex.ncw.datasource.NCWSimpleSQLQueryResult;
import com.velvedex.ncw.datasource.NCWSimpleSQLUpdateRequest;
import com.velvedex.ncw.datasource.config.NCWOSConfig;
import com.velvedex.wave.acl.TestProfile;

import java.util.List;

/**
 * The shipped profile in a temporary folder and the shipped data source NCOMS on the event-server
 * stand-in, for the tool tests; plus request and SQL helpers.
 */
public class ToolTestSupport
{
    public static final String DS = "NCOMS";

    public static synchronized NCWDataSource init() throws Exception
    {
        TestProfile.init();
        // A definitions path that is already set wins; otherwise it is built from
        // user.install.root, which TestProfile.init has just set, so these two steps must stay in
        // this order.
        if (System.getProperty("datasource.definitions.file") == null)
            System.setProperty("datasource.definitions.file", System.getProperty("user.install.root")
                    + "/etc/webtop/datasources/ncwDataSourceDefinitions.xml");
        NCWDataSource ds = NCWDataSourceFactory.getInstance().getDataSource(DS);
        NCWOSConfig config = (NCWOSConfig) ds.getDataSourceConfig();
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, until a resync time is
        // non-zero; after that it returns the data source without failing.
        for (int i = 0; i < 300 && config.getLastResyncTime() == 0; i++)
            Thread.sleep(100);
        return ds;
    }

    /**
     * A request as the servlets pass it on: target, data source and user set on the root.
     */
    public static Nova request(String target, String user, Nova action)
    {
        Nova request = new Nova("request");
        request.setProperty("target", target);
        request.setProperty("datasource", DS);
        request.setProperty("username", user);
        request.addNova(action);
        return request;
    }

    public static Nova nova(String type, String... properties)
    {
        Nova nova = new Nova(type);
        // Properties come as name/value pairs: nova("tool", "name", "x", "label", "X") sets name=x
        // and label=X. An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < properties.length; i += 2)
            nova.setProperty(properties[i], properties[i + 1]);
        return nova;
    }

    public static Nova with(Nova parent, Nova... children)
    {
        for (Nova child : children)
            parent.addNova(child);
        return parent;
    }

    public static void update(String sql) throws Exception
    {
        NCWSimpleSQLUpdateRequest request = new NCWSimpleSQLUpdateRequest();
        request.setSQL(sql);
        // Fails the test, with the SQL as the message, unless the update status is 0.
        assertEquals(sql, 0, NCWDataSourceFactory.getInstance().getDataSource(DS).doUpdate(request).getStatus());
    }

    public static List query(String sql) throws Exception
    {
        return ((NCWSimpleSQLQueryResult) NCWDataSourceFactory.getInstance().getDataSource(DS)
                .doQuery(new NCWSimpleSQLQueryRequest(sql))).getResultsList();
    }

    /**
     * Inserts an event and answers its serial.
     */
    public static String event(String identifier, String node, int ownerUID) throws Exception
    {
        // Removing earlier rows with this Identifier first keeps reruns from piling up rows, so
        // the select below finds the new row.
        update("delete from alerts.status where Identifier = '" + identifier + "';");
        update("insert into alerts.status (Identifier, Node, Severity, OwnerUID, OwnerGID) values ('"
                + identifier + "', '" + node + "', 5, " + ownerUID + ", 0);");
        // Reads column 0 of the first row as text; an empty result throws
        // IndexOutOfBoundsException.
        return ((Object[]) query("select Serial from alerts.status where Identifier = '" + identifier + "';")
                .get(0))[0].toString();
    }
}
