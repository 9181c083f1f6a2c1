/*
 * Builds an HSQL database gateway in a temporary folder from properties that all share the prefix
 * later passed as the store name, wraps it in a Store, and checks a full round trip of one user's
 * preferences. The same key is written twice, read back, listed and removed, so the store must
 * overwrite rather than duplicate, and must answer null once the entry is gone.
 */
package com.velvedex.ncw.configstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.preferences.UserPreferences;
import com.velvedex.wave.acl.TestProfile;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * User preferences stored in and read back from the HSQL database gateway, with its given SQL.
 */
public class HsqlAccessGatewayTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void preferencesRoundTrip() throws Exception
    {
        TestProfile.init();
        Properties props = new Properties();
        // The database file sits under the per-test temporary folder, so each run starts with an
        // empty table and the single-key check below holds.
        props.setProperty("ncwUserPreferences.url", "jdbc:hsqldb:" + folder.getRoot() + "/configstore");
        props.setProperty("ncwUserPreferences.user", "sa");
        props.setProperty("ncwUserPreferences.password", "");
        props.setProperty("ncwUserPreferences.table", "ncwstore");
        HsqlAccessGateway gateway = new HsqlAccessGateway();
        gateway.setProperties(props);
        Store store = new Store(gateway, "ncwUserPreferences", "/");

        UserPreferences preferences = new UserPreferences();
        preferences.setPreference("homepage", "maps/world.html");
        preferences.setPreference("ael_user_properties_refresh_time", "60");
        store.putNova("bob", preferences);
        // The second put under the same key must replace the first: the read gives "90" and
        // getStoreKeys returns one key, not two.
        preferences.setPreference("ael_user_properties_refresh_time", "90");
        store.putNova("bob", preferences);

        Nova stored = store.getNova("bob");
        assertEquals(UserPreferences.NOVA_TYPE, stored.getType());
        assertEquals("maps/world.html", stored.getAttributeValueByName("homepage"));
        assertEquals("90", stored.getAttributeValueByName("ael_user_properties_refresh_time"));
        StoreObjectKey[] keys = store.getStoreKeys();
        assertEquals(1, keys.length);
        assertEquals("bob", keys[0].getKey());
        assertEquals(Store.TYPE_NOVA, keys[0].getType());

        store.removeNova("bob");
        // A removed key reads back as null rather than throwing.
        assertNull(store.getNova("bob"));
    }
}
