/*
 * Runs the server's command-line front end: main parses the arguments against parammap into a
 * Properties object, then prints the version text, the usage text, or both, depending on which
 * property keys were set. If argument parsing throws, the exception message and the usage text are
 * printed and Utility.exit is called. With no options given, nothing is printed. All output goes
 * to standard error.
 */
package com.velvedex.wave.cli;

import com.velvedex.wave.identity.Identity;
import com.velvedex.wave.utility.Utility;

import java.util.Properties;

public class Help
{
    /**
     * Each row holds an option name, a flag code passed to processArgs, and the property key that
     * main later checks.
     */
    static String[][] parammap =
    {
        { "version", "f", "wave.version" },
        { "help", "f", "wave.help" }
    };

    public static void main(String[] args)
    {
        Properties commandlineProps = new Properties();

        try
        {
            Utility.processArgs(Help.parammap, commandlineProps, args);
        }
        catch (Exception ee)
        {
            System.err.println(ee.getMessage());
            System.err.println();
            Help.displayHelp();
            Utility.exit();
        }

        // Only the presence of a key matters, not its value. The version check comes before the
        // help check.
        if (commandlineProps.getProperty("wave.version") != null)
        {
            Help.displayVersion();
            Utility.exit();
        }

        if (commandlineProps.getProperty("wave.help") != null)
        {
            Help.displayHelp();
            Utility.exit();
        }
    }

    private static void displayVersion()
    {
        System.err.println();
        System.err.println(Identity.getProduct() + " " + Identity.getRelease() + " (C) Example Corp. 2003");
        System.err.println();
        System.err.println("Version Number: " + Identity.getVersion());
        System.err.println();
    }

    private static void displayHelp()
    {
        System.err.println();
        System.err.println(Identity.getProduct() + " Server " + Identity.getRelease() + " (C) Example Corp. 2003");
        System.err.println();
        System.err.println("Usage: server <options>");
        System.err.println("Where options can be: ");
        System.err.println();
        System.err.println("-help                 Displays this help text.");
        System.err.println("-version              Displays the build number.");
        System.err.println("");
        System.err.println("No additional options can be specified at the command line,");
        System.err.println("please check $WEBTOP_HOME/config/server.init for");
        System.err.println("configuration options.");
        System.err.println();
    }

}
