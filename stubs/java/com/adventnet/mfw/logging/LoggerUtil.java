/*
 * Stand-in for the maker's log set-up (com.adventnet.mfw.logging), which no registry serves: sends the
 * java.util.logging records of the program to <server home>/logs/<prefix>0.txt (the server home is the
 * system property server.home, else the folder the program was started from), rotating at the given
 * size in bytes.
 */
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {

    public static void initLog(String prefix, long size, boolean append) throws IOException {
        File logs = new File(System.getProperty("server.home", System.getProperty("user.dir")), "logs");
        if (!logs.isDirectory() && !logs.mkdirs()) {
            throw new IOException("Cannot create " + logs);
        }
        FileHandler handler = new FileHandler(new File(logs, prefix + "%g.txt").getPath(), (int) Math.min(size, Integer.MAX_VALUE), 5, append);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}
