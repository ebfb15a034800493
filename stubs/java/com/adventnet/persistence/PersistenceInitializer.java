/*
 * Stand-in for the maker's persistence start-up (com.adventnet.persistence), which no registry serves.
 * initializeDB reads <conf>/database_params.conf (url, username, password); initializeMickey creates the
 * tables of <conf>/schema/*.sql (in file name order) that are missing, and runs the INSERT, ALTER and
 * CREATE INDEX statements of a table only in the run that created it, so seed rows are laid once.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersistenceInitializer {

    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final Pattern CREATE = Pattern.compile("(?is)^CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+).*");
    private static final Pattern DEPENDENT = Pattern.compile("(?is)^(?:INSERT\\s+INTO|ALTER\\s+TABLE|CREATE\\s+(?:UNIQUE\\s+)?INDEX\\s+\\w+\\s+ON)\\s+(\\w+).*");

    private static String confDir;

    public static void initializeDB(String confFileDir) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(confFileDir, "database_params.conf"))) {
            props.load(in);
        }
        String url = props.getProperty("url");
        props.setProperty("DBName", url.replaceAll("^.*/([^/?]+)(\\?.*)?$", "$1"));
        RelationalAPI.getInstance().initialize(props);
        confDir = confFileDir;
    }

    public static void initializeMickey(boolean createTables) throws Exception {
        File[] files = new File(confDir, "schema").listFiles((dir, name) -> name.endsWith(".sql"));
        if (!createTables || files == null) {
            return;
        }
        Arrays.sort(files);
        Set<String> created = new HashSet<>();
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        try (Statement statement = connection.createStatement()) {
            for (File file : files) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
                for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                    sql = sql.trim();
                    Matcher create = CREATE.matcher(sql);
                    Matcher dependent = DEPENDENT.matcher(sql);
                    if (create.matches()) {
                        String table = create.group(1).toLowerCase();
                        try (ResultSet rs = connection.getMetaData().getTables(null, null, table, new String[]{"TABLE"})) {
                            if (rs.next()) {
                                continue;
                            }
                        }
                        statement.execute(sql);
                        created.add(table);
                        LOGGER.info("Created table " + table);
                    } else if (dependent.matches()) {
                        if (created.contains(dependent.group(1).toLowerCase())) {
                            statement.execute(sql);
                        }
                    } else if (!sql.isEmpty()) {
                        throw new IllegalArgumentException(file.getName() + ": unsupported schema statement " + sql);
                    }
                }
            }
        } finally {
            api.closeConnection(connection);
        }
    }
}
