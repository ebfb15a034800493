/*
 * Resolves the server home directory from system properties. The stand-alone flag it uses is
 * static, so every caller shares it.
 */
package com.adventnet.servicedesk.server.utils;

/**
 * Knows where the server home is: the system property server.home, else, in stand-alone mode,
 * the folder the program was started from, else null.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();
    /**
     * The flag is read without synchronization, so setStandAlone should run during start-up,
     * before other threads call getRootDir.
     */
    private static boolean standAlone = false;

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public static void setStandAlone(boolean isStandAlone) {
        standAlone = isStandAlone;
    }

    public String getRootDir() {
        String home = System.getProperty("server.home");
        // server.home wins whenever it is set. With it unset and standAlone true, the working
        // directory is returned.
        if (home == null && standAlone) {
            home = System.getProperty("user.dir");
        }
        return home;
    }
}
