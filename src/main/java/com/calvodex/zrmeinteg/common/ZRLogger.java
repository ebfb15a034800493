/*
 * Sends every message of the integration to one java.util.logging logger named after the package
 * root; each overload passes a single parameter, a parameter array or a throwable straight through
 * to the matching Logger.log call.
 */
package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one logger of the analytics integration, so its messages can be found together.
 */
public class ZRLogger {

    private static final Logger LOGGER = Logger.getLogger("com.calvodex.zrmeinteg");

    public static void log(Level level, String message) {
        LOGGER.log(level, message);
    }

    public static void log(Level level, String message, Object param) {
        LOGGER.log(level, message, param);
    }

    public static void log(Level level, String message, Object[] params) {
        LOGGER.log(level, message, params);
    }

    public static void log(Level level, String message, Throwable thrown) {
        LOGGER.log(level, message, thrown);
    }
}
