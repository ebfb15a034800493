/*
 * Names the quick-setup folder under the server home, the state file inside it, and the classpath
 * settings resource.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

/**
 * Names shared by the quick-setup classes: the folder under the server home that holds the
 * downloaded installer and the saved state, the state file, and the settings resource.
 */
public interface AplusQSConstants {
    String MEAPLUS_DIR = "meaplus";
    String QS_STATE_FILE = "aplusQuickSetup.json";
    String QS_SETTINGS_RESOURCE = "/aplus_quicksetup.json";
}
