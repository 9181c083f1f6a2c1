/*
 * Sets the PA system properties, runs PaLib.register() and reads the notifications the SybDriver
 * class recorded. It checks that the newest notification is the RPC carrying -2 and the value of
 * netcool.paaware.
 */
package com.velvedex.wave.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.jdbc3.jdbc.SybDriver;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class PaLibTest
{
    @After
    public void clearProperties()
    {
        // Runs after each test so these system properties do not reach other tests in the same
        // JVM.
        System.clearProperty("netcool.paname");
        System.clearProperty("netcool.painterfaces");
        System.clearProperty("netcool.paaware");
        System.clearProperty("NCW.jdbc");
    }

    /**
     * The PA named in the shipped interfaces file is notified with the PA id.
     */
    @Test
    public void registerNotifiesTheNamedPA()
    {
        System.setProperty("netcool.paname", "NCO_PA");
        // A relative path, resolved against the working directory the tests run in.
        System.setProperty("netcool.painterfaces", "src/main/profile/etc/interfaces");
        System.setProperty("netcool.paaware", "7");
        System.setProperty("NCW.jdbc", "com.sybase.jdbc3.jdbc.SybDriver");

        assertTrue(PaLib.register());
        List<String> calls = SybDriver.getNotifications();
        assertEquals("pa_PANotificationRPC(-2,7)", calls.get(calls.size() - 1));
    }
}
