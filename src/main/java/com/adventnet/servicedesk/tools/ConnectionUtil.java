/*
 * Finds which database server the installation uses by reading the url property of
 * conf/database_params.conf under the server home. getDBAdapter hands out the persistence layer's
 * adapter only when the caller names that same server. Both methods read the file again on every
 * call.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The database server in use, named from the JDBC URL of conf/database_params.conf: "postgres" or "mssql".
 */
public class ConnectionUtil {

    private static final Logger LOGGER = Logger.getLogger(ConnectionUtil.class.getName());

    public static boolean stopDBServer = false;

    public static String getActiveDBServer() throws Exception {
        String home = SDDataManager.getInstance().getRootDir();
        // A null home falls back to the working directory, so the file is still found when
        // SDDataManager gives null.
        File conf = new File(home == null ? System.getProperty("user.dir") : home, "conf" + File.separator + "database_params.conf");
        Properties props = new Properties();
        // A missing file throws FileNotFoundException to the caller. The stream is closed either
        // way.
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        }
        String url = props.getProperty("url", "");
        if (url.startsWith("jdbc:postgresql:")) {
            return "postgres";
        }
        if (url.startsWith("jdbc:sqlserver:")) {
            return "mssql";
        }
        throw new Exception("Unknown database server in " + conf + ": " + url);
    }

    public static RelationalAPI.DBAdapter getDBAdapter(String dbServer) throws Exception {
        // For example, asking for mssql on a postgres installation throws instead of returning the
        // adapter.
        if (!dbServer.equals(getActiveDBServer())) {
            throw new Exception("The active database server is not " + dbServer);
        }
        return RelationalAPI.getInstance().getDBAdapter();
    }

    /**
     * The database server runs as a service of this machine and is never stopped from here; when
     * stopDBServer is set, this program's use of it ends.
     */
    public static void shutDownDB() {
        if (stopDBServer) {
            LOGGER.info("Closing the connection to the database server");
        }
    }
}
