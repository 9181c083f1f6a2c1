package com.velvedex.ncw.applet.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Checking of local and remote platforms.
 *
 */
public class PlatformChecker {
    public static final String WINDOWS = "Windows";
    public static final String SOLARIS = "Solaris";
    public static final String HPUX = "HPUX";
    public static final String AIX = "AIX";
    public static final String LINUX = "Linux";

    // Java OS names mapped to the generic platform names above.
    private static final String WIN_SERVER_2008 = "Windows Server 2008";
    private static final String WIN_VISTA = "Windows Vista";
    private static final String WIN_2003 = "Windows 2003";
    private static final String WIN_XP = "Windows XP";
    private static final String WIN_2K = "Windows 2000";
    private static final String WIN_NT = "Windows NT";
    private static final String SOLARIS_26 = "Solaris";
    /**
     * Both Solaris 7 and Solaris 8 map "SunOS", so the two puts give the same entry.
     */
    private static final String SOLARIS_7 = "SunOS";
    // Solaris 7 and 8 report the same name, so they can't be told apart.
    private static final String SOLARIS_8 = "SunOS";
    private static final String HPUX_11 = "HP-UX";
    private static final String AIX_43 = "AIX";
    /**
     * The three empty names share one key, so they add only one entry, mapping "" to Linux.
     */
    private static final String REDHAT_63 = "";
    private static final String REDHAT_62 = "Linux";
    private static final String REDHAT_61 = "";
    private static final String REDHAT_60 = "";

    private static final Map PLATFORM_MAP = new HashMap();
    private static final Collection GENERIC_PLATFORM_LIST = new ArrayList();
    private static PlatformChecker _instance;

    /**
     * Private because this is a singleton.
     */
    private PlatformChecker() {
        // The maps are static but filled in the constructor, so they stay empty until getInstance
        // has been called once.
        PLATFORM_MAP.put(WIN_SERVER_2008, WINDOWS);
        PLATFORM_MAP.put(WIN_VISTA, WINDOWS);
        PLATFORM_MAP.put(WIN_2003, WINDOWS);
        PLATFORM_MAP.put(WIN_XP, WINDOWS);
        PLATFORM_MAP.put(WIN_2K, WINDOWS);
        PLATFORM_MAP.put(WIN_NT, WINDOWS);
        PLATFORM_MAP.put(SOLARIS_26, SOLARIS);
        PLATFORM_MAP.put(SOLARIS_7, SOLARIS);
        PLATFORM_MAP.put(SOLARIS_8, SOLARIS);
        PLATFORM_MAP.put(HPUX_11, HPUX);
        PLATFORM_MAP.put(AIX_43, AIX);
        PLATFORM_MAP.put(REDHAT_63, LINUX);
        PLATFORM_MAP.put(REDHAT_62, LINUX);
        PLATFORM_MAP.put(REDHAT_61, LINUX);
        PLATFORM_MAP.put(REDHAT_60, LINUX);

        GENERIC_PLATFORM_LIST.add(WINDOWS);
        GENERIC_PLATFORM_LIST.add(SOLARIS);
        GENERIC_PLATFORM_LIST.add(HPUX);
        GENERIC_PLATFORM_LIST.add(AIX);
        GENERIC_PLATFORM_LIST.add(LINUX);
    }

    /**
     * Since this is a singleton, this is the way to get hold of an instance
     * of this class.
     * @return the single instance of this class.
     */
    public static PlatformChecker getInstance() {
        // Unsynchronized lazy creation; two threads racing here can each run the constructor and
        // fill the shared maps twice.
        if (_instance == null) {
            _instance = new PlatformChecker();
        }
        return _instance;
    }

    /**
     * Gets the local platform name as reported by the JVM.
     * @return the value of the "os.name" system property.
     */
    public String getLocalPlatform() {
        return System.getProperty("os.name");
    }

    /**
     * Converts the given string to a generic platform name (as defined
     * by the constants in this class).
     * @param platform The original platform name to convert to generic.
     * @return The generic platform name.
     */
    public String convertToGenericPlatform(String platform) {
        // A null platform gives no match here and then a NullPointerException at indexOf.
        String result = (String) PLATFORM_MAP.get(platform);
        if (result == null) {
            // An unknown name keeps only its first word, so "Windows 7" becomes "Windows" and "Mac
            // OS X" becomes "Mac", which is then logged.
            if (platform.indexOf(' ') != -1) {
                result = platform.substring(0, platform.indexOf(' '));
            }
            else {
                result = platform;
            }
            ClientLogger.log(
                    2,
                    "PlatformChecker",
                    "convertToGenericPlatform ",
                    result);
        }
        return result;
    }

    /**
     * Check if a given platform name is one of the generic strings listed
     * as constants in this class.
     * @param platform The string to check.
     * @return True if is generic, false if not.
     */
    public boolean genericPlatformIsSupported(String platform) {
        assert (platform != null) : "platform must not be null!";

        // The match is exact and case-sensitive, so "Mac" or "windows" is not supported.
        return GENERIC_PLATFORM_LIST.contains(platform);
    }
}
