/*
 * Stand-in for the maker's server start-up (com.adventnet.mfw), which no registry serves: loads the
 * server home's conf/system_properties.conf into the System properties. The server home is the system
 * property server.home, else the folder the program was started from. A property already set (for
 * instance with -D on the command line) keeps its value.
 */
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter {

    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    public static void loadSystemProperties() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        File file = new File(home, "conf" + File.separator + "system_properties.conf");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
            return;
        }
        for (String name : props.stringPropertyNames()) {
            if (System.getProperty(name) == null) {
                System.setProperty(name, props.getProperty(name).trim());
            }
        }
    }
}
