/*
 * Answers two kinds of question for imports: what the import configuration says about a module or
 * entity, and what has already been recorded about an import. The configuration is read once into
 * a static object, and ImportServlet reads entity lists, folder names and licences from it. The
 * record methods write ImportHistory when an import starts and when it ends. They also write,
 * delete or look up the ImportIDMappings rows that tie an id in the file to the record created
 * from it, so later rows of the same import can find that record.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The import modules' configuration (resource import/import_modules.json) and the import records:
 * ImportHistory, one row an import, and ImportIDMappings, which links the ids of an import file to
 * the ids of the records they became.
 */
public class ImportUtil {

    private static final Logger LOGGER = Logger.getLogger(ImportUtil.class.getName());
    /**
     * One shared instance; the configuration it reads is static and shared as well.
     */
    private static final ImportUtil INSTANCE = new ImportUtil();
    private static final String CONFIG_RESOURCE = "/import/import_modules.json";
    private static JSONObject importConfig = null;

    public static ImportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A failed read is logged and an empty configuration is kept in its place. From then on every
     * module counts as dynamic and every getConfig call gives null.
     */
    private static synchronized JSONObject getImportConfig() {
        if (importConfig == null) {
            try (InputStream in = ImportUtil.class.getResourceAsStream(CONFIG_RESOURCE)) {
                importConfig = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot read the import configuration " + CONFIG_RESOURCE, e);
                importConfig = new JSONObject();
            }
        }
        return importConfig;
    }

    /**
     * The module's configured value for the key, or null when the module or the key is not
     * configured.
     */
    public static Object getConfig(String module, String key) {
        JSONObject moduleConfig = getImportConfig().optJSONObject(module);
        return moduleConfig == null ? null : moduleConfig.opt(key);
    }

    /**
     * The licence modules that must be enabled before the module can be imported.
     */
    public static String[] getLicensesToCheck(String module) {
        // A licenses value that is not an array throws ClassCastException, and no value gives an
        // empty array.
        JSONArray licenses = (JSONArray) getConfig(module, "licenses");
        String[] toRet = new String[licenses == null ? 0 : licenses.length()];
        for (int i = 0; i < toRet.length; i++) {
            toRet[i] = licenses.getString(i);
        }
        return toRet;
    }

    /**
     * A module without a configuration of its own is a custom (dynamic) module, whose fields carry
     * their own mandatory flags.
     */
    public static boolean isDynamicEntity(String module) {
        return !getImportConfig().has(module);
    }

    /**
     * The configuration of one entity of the module, empty when there is none.
     */
    public JSONObject getEntityConfig(String module, String entityName) {
        // A missing module, entities object or entity gives an empty object, so callers can use
        // opt methods without null checks.
        JSONObject entities = getImportConfig().optJSONObject(module) == null ? null : getImportConfig().getJSONObject(module).optJSONObject("entities");
        JSONObject entityConfig = entities == null ? null : entities.optJSONObject(entityName);
        return entityConfig == null ? new JSONObject() : entityConfig;
    }

    /**
     * Adds the entity and the entities imported with it (its associated entities) to the list.
     */
    public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String entityName, String module) throws Exception {
        // Walks depth first: the entity comes before its associated entities, which follow in
        // configured order. For example, A with [B, C] and B with [D] gives [A, B, D, C]. An
        // entity already listed is not added again.
        if (!entityList.contains(entityName)) {
            entityList.add(entityName);
        }
        JSONArray associated = getEntityConfig(module, entityName).optJSONArray("associated_entities");
        for (int i = 0; associated != null && i < associated.length(); i++) {
            getEntitiesToImportWith(entityList, associated.getString(i), module);
        }
        return entityList;
    }

    /**
     * The trimmed text of the row's cell under the header, or "" when the header or the cell is
     * missing.
     */
    public String getCellValueFromRow(Vector headers, String header, Vector rowData) {
        // indexOf compares with equals. For example, headers [Name, Email], header Email and row
        // [x] give index 1, which is past the row's size, so the result is empty.
        int index = headers.indexOf(header);
        if (header == null || index < 0 || index >= rowData.size() || rowData.get(index) == null) {
            return "";
        }
        return rowData.get(index).toString().trim();
    }

    /**
     * Links the input id to the created id; a failure is logged, and the rows of the file that carry
     * the input id then find the record again by search.
     */
    public void addReferenceToDB(Long createdId, Long inputId, String entityName, Long importHistoryId) {
        try {
            DataObject dobj = new DataObject();
            Row row = new Row("ImportIDMappings");
            row.set("INPUTID", inputId);
            row.set("CREATEDID", createdId);
            row.set("MODULE", entityName);
            row.set("IMPORTHISTORYID", importHistoryId);
            dobj.addRow(row);
            // The link row is written on its own, apart from the record it points to, so a failure
            // here neither undoes the record nor stops the import.
            ResourcesUtil.getInstance().update(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot link the input id " + inputId + " of " + entityName + " to " + createdId, e);
        }
    }

    /**
     * Drops every mapping of the entity that leads to the created id.
     */
    public void deleteReferenceFromDB(Long createdId, String entityName) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        // The statement is closed by try-with-resources before the finally block closes the
        // connection.
        try (PreparedStatement ps = api.prepareStatement(connection, "DELETE FROM ImportIDMappings WHERE CREATEDID = ? AND MODULE = ?", Arrays.asList(createdId, entityName))) {
            ps.executeUpdate();
        } finally {
            api.closeConnection(connection);
        }
    }

    /**
     * True when this import already created a record of the entity with that id, and also when that
     * cannot be read, so that a row never updates a record it cannot be sure of.
     */
    public boolean isEntityCreatedByCurrentImport(Long id, String entityName, Long importHistoryId) {
        SelectQuery sq = new SelectQueryImpl(new Table("ImportIDMappings"));
        sq.addSelectColumn(Column.getColumn("ImportIDMappings", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), id, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, Criteria.EQUAL))
                .and(new Criteria(Column.getColumn("ImportIDMappings", "IMPORTHISTORYID"), importHistoryId, Criteria.EQUAL)));
        try {
            // containsTable is true when at least one mapping matched all three columns.
            return DataAccessUtil.getInstance().get(sq).containsTable("ImportIDMappings");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the ids created by import " + importHistoryId, e);
            return true;
        }
    }

    /**
     * Starts the history of one import and returns its id.
     */
    public Long addImportHistory(String module, String fileName, Long userId) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        Connection connection = api.getConnection();
        // RETURNING gives the generated id in the same statement, so the insert runs with
        // executeQuery and the id is read from the first row. STARTTIME is in epoch millis, like
        // ENDTIME.
        try (PreparedStatement ps = api.prepareStatement(connection, "INSERT INTO ImportHistory (MODULE, FILENAME, IMPORTEDBY, STARTTIME) VALUES (?, ?, ?, ?) RETURNING IMPORTHISTORYID",
                Arrays.asList(module, fileName, userId, System.currentTimeMillis())); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } finally {
            api.closeConnection(connection);
        }
    }

    /**
     * Reads the history row, sets the end time, the counts and the result path, and saves the row
     * back.
     */
    public void updateImportHistory(Long importHistoryId, int added, int updated, int failed, String resultFile) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ImportHistory"));
        sq.addSelectColumn(Column.getColumn("ImportHistory", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ImportHistory", "IMPORTHISTORYID"), importHistoryId, Criteria.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        Row row = dobj.getFirstRow("ImportHistory");
        row.set("ENDTIME", System.currentTimeMillis());
        row.set("ADDEDCOUNT", added);
        row.set("UPDATEDCOUNT", updated);
        row.set("FAILEDCOUNT", failed);
        row.set("RESULTFILE", resultFile);
        // The changed row is put back into the DataObject before the DataObject is saved.
        dobj.updateRow(row);
        ResourcesUtil.getInstance().update(dobj);
    }
}
