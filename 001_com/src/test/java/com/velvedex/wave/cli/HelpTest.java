/*
 * Runs Help in a separate JVM for each of -help, -version and an unknown switch. Each run captures
 * everything the program prints and checks the text and a zero exit status.
 */
package com.velvedex.wave.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvedex.wave.identity.Identity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * Help ends the program through Utility.exit, so each case runs it in a child JVM.
 */
public class HelpTest
{
    private String runHelp(String arg) throws Exception
    {
        // The child uses the same Java installation and class path as the test JVM, so Help and
        // Identity resolve to the same classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            Help.class.getName(), arg);
        // Error output is merged into the read stream, so messages printed to either stream end up
        // in one string.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // The output is drained before waitFor so the child cannot block on a full pipe.
        for (int n; (n = in.read(buf)) != -1; )
        {
            out.write(buf, 0, n);
        }
        // Every case must exit with status 0, the unknown switch included.
        assertEquals(0, p.waitFor());
        return out.toString();
    }

    @Test
    public void answersHelpVersionAndUnknownSwitch() throws Exception
    {
        String help = runHelp("-help");
        assertTrue(help, help.contains("Usage: server <options>"));

        String version = runHelp("-version");
        assertTrue(version, version.contains(Identity.getProduct() + " " + Identity.getRelease()));
        assertTrue(version, version.contains("Version Number: " + Identity.getVersion()));
        assertFalse(version, version.contains("Usage:"));

        String unknown = runHelp("-bogus");
        assertTrue(unknown, unknown.indexOf("-bogus") < unknown.indexOf("Usage: server <options>"));
        assertTrue(unknown, unknown.contains("Unknown option: -bogus"));
    }
}
