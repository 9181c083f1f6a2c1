/*
 * Implements the store gateway on HSQLDB, keeping stores and objects as rows of one table per
 * namespace, each reached through its own small connection pool. A store is a row of type "@store"
 * whose parent_id points to its parent store's id, with the root "/" holding -1; objects are rows
 * whose parent_id is their store's id. setProperties builds the pools and creates missing tables,
 * and it must run before other calls, which look up their pool by namespace. put creates the whole
 * chain of store rows through createAndGetStoreId before writing. Paths are lowercased on every
 * write and query, while object keys and types keep their case.
 */
package com.velvedex.ncw.configstore;

import com.velvedex.wave.utility.LogFile;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

class HsqlAccessGateway implements StoreAccessGateway {
    /**
     * Maps each namespace name to its DatabasePool. Filled only by setProperties.
     */
    private HashMap _pools;
    /**
     * Marker type for rows that stand for stores rather than objects. The queries pass the same
     * literal directly.
     */
    private static final String TYPE_STORE = "@store";
    
    HsqlAccessGateway() {
        _pools = new HashMap();
    }
    
    /**
     * Each namespace reads its url, user, password and table properties, and a missing one is
     * passed on as null. The table is checked or created as soon as the pool exists, and calling
     * this again replaces the pool of any namespace named again.
     */
    public void setProperties(Properties props) throws StoreAccessGatewayException {
        // each property key prefix before the first '.' names a namespace
        HashSet nameSpaces = new HashSet();
        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            int index = key.indexOf(46);
            // Keys starting with a dot, or having none, add no namespace. For example "cfg.url"
            // adds "cfg".
            if (index > 0) {
                nameSpaces.add(key.substring(0, index));
            }
        }
        for (Iterator nameSpaceIterator = nameSpaces.iterator(); nameSpaceIterator.hasNext();) {
            String nameSpace = (String) nameSpaceIterator.next();
            String url = props.getProperty(nameSpace + ".url");
            String user = props.getProperty(nameSpace + ".user");
            String pwd = props.getProperty(nameSpace + ".password");
            String table = props.getProperty(nameSpace + ".table");
            DatabasePool pool = new DatabasePool(url, user, pwd, table);
            createTable(pool);
            _pools.put(nameSpace, pool);
        }
    }
    
    public String[] children(String nameSpace, String pathName) throws StoreAccessGatewayException {
        ArrayList results = new ArrayList();
        DatabasePool pool = getDatabasePool(nameSpace);
        String table = pool.getTable();
        // The subquery finds the id of the store row at this path, and the outer query returns the
        // names of store rows whose parent is that id. Child names come from getName and were
        // lowercased when the store was created.
        String sql = " select key from " + table + " where parent_id = " + "\t\t(select id from " + table + " " + "\t\twhere path = ? and type = ?)" + " and type = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pathName.toLowerCase());
            stmt.setString(2, "@store");
            stmt.setString(3, "@store");
            rset = stmt.executeQuery();
            while (rset.next()) {
                results.add(rset.getString("key"));
            }
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                // The connection goes back to the pool instead of being closed, so it can be
                // reused.
                pool.returnConnection(conn);
            }
        }
        return (String[])(String[]) results.toArray(new String[results.size()]);
    }
    
    public StoreObjectKey[] keys(String nameSpace, String pathName) throws StoreAccessGatewayException {
        ArrayList results = new ArrayList();
        DatabasePool pool = getDatabasePool(nameSpace);
        String table = pool.getTable();
        // Same parent lookup as children, but this keeps the object rows, meaning every row whose
        // type is not the store marker.
        String sql = " select * from " + table + " where parent_id = " + "\t\t(select id from " + table + " " + "\t\twhere path = ? and type = ?)" + " and type != ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pathName.toLowerCase());
            stmt.setString(2, "@store");
            stmt.setString(3, "@store");
            rset = stmt.executeQuery();
            while (rset.next()) {
                // The key carries the stored path, which is already lowercased, and a lowercased
                // namespace.
                results.add(new StoreObjectKey(nameSpace.toLowerCase(), rset.getString("path"), rset.getString("key"), rset.getString("type")));
            }
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
        return (StoreObjectKey[])(StoreObjectKey[]) results.toArray(new StoreObjectKey[results.size()]);
    }
    
    public byte[] get(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        byte[] result = null;
        DatabasePool pool = getDatabasePool(nameSpace);
        String table = pool.getTable();
        String sql = " select value from " + table + " where path = ? " + " and \tkey = ? " + " and \ttype = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pathName.toLowerCase());
            stmt.setString(2, key);
            stmt.setString(3, type);
            rset = stmt.executeQuery();
            // Path, key and type form a unique triple in the table, so at most one row can match.
            // No row leaves the result null.
            if (rset.next()) {
                result = rset.getBytes("value");
            }
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
        return result;
    }
    
    public void put(String nameSpace, String pathName, String key, String type, byte[] data) throws StoreAccessGatewayException {
        DatabasePool pool = getDatabasePool(nameSpace);
        String table = pool.getTable();
        // Ensures store rows exist for the path and every ancestor, and gets the id used as
        // parent_id for a new object row.
        int storeId = createAndGetStoreId(pool, pathName);
        // Setting modified to 'now' lets HSQLDB stamp the current time on every overwrite. The
        // insert leaves the column to its default.
        String sqlUpdate = " update " + table + " set value = ?, modified = 'now' " + " where path = ? " + " and \tkey = ? " + " and \ttype = ?";
        String sqlInsert = " insert into " + table + " (parent_id, path, key, type, value) " + " values " + " (?, ?, ?, ?, ?)";
        Connection conn = null;
        PreparedStatement istmt = null;
        PreparedStatement ustmt = null;
        try {
            conn = pool.getConnection();
            // try an update first, insert when no row matched
            ustmt = conn.prepareStatement(sqlUpdate);
            ustmt.setBytes(1, data);
            ustmt.setString(2, pathName.toLowerCase());
            ustmt.setString(3, key);
            ustmt.setString(4, type);
            int count = ustmt.executeUpdate();
            // A count of zero means no object row exists yet for this path, key and type, so a new
            // row is inserted under the store's id.
            if (count == 0) {
                istmt = conn.prepareStatement(sqlInsert);
                istmt.setInt(1, storeId);
                istmt.setString(2, pathName.toLowerCase());
                istmt.setString(3, key);
                istmt.setString(4, type);
                istmt.setBytes(5, data);
                istmt.executeUpdate();
            }
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (ustmt != null) {
                try {
                    ustmt.close();
                }
                catch (SQLException ex) {}
            }
            if (istmt != null) {
                try {
                    istmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
    }
    
    public void removeStore(String nameSpace, String pathName) throws StoreAccessGatewayException {
        DatabasePool pool = getDatabasePool(nameSpace);
        String table = pool.getTable();
        // Deletes by path prefix, so the store's own row, its objects and every descendant store
        // row go in one statement. For example "/a/" removes rows at "/a/" and "/a/b/".
        String sql = " delete from " + table + " where path like ? ";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pathName.toLowerCase() + "%");
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
    }
    
    /**
     * A missing row is not an error; the delete simply affects no rows.
     */
    public void remove(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        DatabasePool pool = getDatabasePool(nameSpace);
        String table = pool.getTable();
        String sql = " delete from " + table + " where path = ? " + " and \tkey = ? " + " and \ttype = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pathName.toLowerCase());
            stmt.setString(2, key);
            stmt.setString(3, type);
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
    }
    
    /**
     * Creates ancestors first so each new row can record its parent's id. For example "/a/b/" with
     * nothing stored creates "/" with parent -1, then "/a/", then "/a/b/", each pointing to the id
     * just returned.
     */
    private int createAndGetStoreId(DatabasePool pool, String pathName) throws StoreAccessGatewayException {
        int storeId = getStoreId(pool, pathName);
        if (storeId < 0) {
            int parentId = -1;
            if (!pathName.equals("/")) {
                String parent = getParentPath(pathName);
                parentId = createAndGetStoreId(pool, parent);
            }
            storeId = createStore(pool, pathName, parentId);
        }
        return storeId;
    }
    
    private String getName(String pathName) {
        if (pathName.equals("/")) {
            return "@ROOT";
        }
        File parser = new File(pathName);
        return parser.getName();
    }
    
    /**
     * Keeps all tokens but the last, with a leading and trailing slash. For example "/a/b/" gives
     * "/a/" and "/a" gives "/". The root is its own parent.
     */
    private String getParentPath(String pathName) {
        if (pathName.equals("/")) {
            return "/";
        }
        StringBuffer sb = new StringBuffer("/");
        StringTokenizer st = new StringTokenizer(pathName, "/");
        int pathItems = st.countTokens() - 1;
        for (int i = 0; i < pathItems && st.hasMoreTokens(); ++i) {
            sb.append(st.nextToken());
            sb.append("/");
        }
        return sb.toString();
    }
    
    /**
     * Returns -1 when there is no store row for the path, which createAndGetStoreId takes as the
     * cue to create one.
     */
    private int getStoreId(DatabasePool pool, String pathName) throws StoreAccessGatewayException {
        String table = pool.getTable();
        int storeId = -1;
        String sql = " select id from " + table + " where path = ? " + " and type = ? ";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, pathName.toLowerCase());
            stmt.setString(2, "@store");
            rset = stmt.executeQuery();
            if (rset.next()) {
                storeId = rset.getInt("id");
            }
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
        return storeId;
    }
    
    private int createStore(DatabasePool pool, String pathName, int parentId) throws StoreAccessGatewayException {
        String table = pool.getTable();
        String sql = " insert into " + table + " (parent_id, path, key, type, value) " + " values " + " (?, ?, ?, ?, ?)";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            conn = pool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, parentId);
            stmt.setString(2, pathName.toLowerCase());
            stmt.setString(3, getName(pathName).toLowerCase());
            stmt.setString(4, "@store");
            // The value column is declared not null, so a store row stores its path's bytes in the
            // platform default charset as its value.
            stmt.setBytes(5, pathName.getBytes());
            stmt.executeUpdate();
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
        // Reads the id back with a second query, on another pooled connection, instead of using
        // generated keys.
        return this.getStoreId(pool, pathName);
    }
    
    private DatabasePool getDatabasePool(String nameSpace) throws StoreAccessGatewayException {
        DatabasePool pool = (DatabasePool) _pools.get(nameSpace);
        if (pool == null) {
            throw new StoreAccessGatewayException("No database definition for namespace - " + nameSpace);
        }
        return pool;
    }
    
    /**
     * Scans every table in the database metadata and matches the name case-insensitively, then
     * creates the table only if no match is found. The unique constraint on path, key and type is
     * what lets get and put treat each triple as a single row.
     */
    private void createTable(DatabasePool pool) throws StoreAccessGatewayException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rset = null;
        try {
            boolean exists = false;
            String table = pool.getTable();
            conn = pool.getConnection();
            rset = conn.getMetaData().getTables(null, null, null, null);
            while (rset.next()) {
                String tn = rset.getString("TABLE_NAME");
                if (tn != null && tn.equalsIgnoreCase(table)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // "cached" asks HSQLDB to keep the table's rows on disk rather than all in memory.
                // The identity column supplies the store ids that parent_id refers to.
                String sqlCreateTable = " create cached table " + table + " (" + " id int not null identity, " + " parent_id int not null, " + " path varchar not null, " + " type varchar not null, " + " key varchar not null, " + " value binary not null, " + " modified timestamp default 'now', " + " unique (path, key, type) " + " )";
                stmt = conn.createStatement();
                stmt.executeUpdate(sqlCreateTable);
            }
        }
        catch (SQLException sqle) {
            throw new StoreAccessGatewayException(sqle);
        }
        finally {
            if (rset != null) {
                try {
                    rset.close();
                }
                catch (SQLException ex) {}
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException ex2) {}
            }
            if (conn != null) {
                pool.returnConnection(conn);
            }
        }
    }
    
    public long lastModified(String nameSpace, String pathName, String key, String type) throws StoreAccessGatewayException {
        return 0L;
    }
    
    static {
        try {
            // Loads the HSQLDB JDBC driver once when the class is first initialised. The
            // RuntimeException makes that initialisation fail, so the gateway cannot be used
            // without the driver.
            Class.forName("org.hsqldb.jdbcDriver");
        }
        catch (ClassNotFoundException cnfe) {
            LogFile.println("HsqlAccessStore failure: " + cnfe.getMessage());
            throw new RuntimeException(cnfe);
        }
    }
    
    /**
     * Per-namespace stack of open connections. Connections are created on demand, none are closed
     * while in use, and every returned connection is kept.
     */
    private class DatabasePool {
        private String _url;
        private String _user;
        private String _password;
        private String _table;
        private ArrayList _pool;
        
        DatabasePool(String url, String user, String password, String table) {
            _pool = new ArrayList();
            _url = url;
            _user = user;
            _password = password;
            _table = table;
        }
        
        String getTable() {
            return _table;
        }
        
        /**
         * Takes the most recently returned connection. A closed one is dropped and the call
         * recurses, which the reentrant lock allows, until an open connection is found or the pool
         * is empty and a new one is opened.
         */
        synchronized Connection getConnection() throws SQLException {
            Connection conn = null;
            if (_pool.isEmpty()) {
                conn = DriverManager.getConnection(_url, _user, _password);
            }
            else {
                conn = (Connection) _pool.remove(_pool.size() - 1);
                // discard closed pooled connections and try again
                if (conn.isClosed()) {
                    conn = this.getConnection();
                }
            }
            return conn;
        }
        
        /**
         * A null connection is ignored, so the pool never holds nulls for getConnection to remove.
         */
        synchronized void returnConnection(Connection conn) {
            if (conn != null) {
                _pool.add(conn);
            }
        }
        
        /**
         * Closes only the connections sitting in the pool. Connections checked out at that time
         * are not touched.
         */
        protected void finalize() throws Throwable {
            for (Iterator it = _pool.iterator(); it.hasNext();) {
                Connection conn = (Connection) it.next();
                try {
                    conn.close();
                }
                catch (SQLException ex) {}
                it.remove();
            }
        }
    }
}
