/*
 * Records, for each additional-field column, whether the analytics upload includes it.
 * DataSyncer.exportTables reads these rows and leaves the columns marked sync false out of the CSV
 * it writes.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.calvodex.zrmeinteg.config.ZRConfigurator;

import org.json.JSONObject;

/**
 * Keeps the list of additional-field columns that the analytics sync uploads: one
 * ZReportsConfiguration row a column, category AdditionalFields, parameter TABLE.COLUMN, value
 * {"display_name", "field_type", "sync"}.
 */
public class ZRUDFHandler {

    public static final String CATEGORY = "AdditionalFields";

    private static final ZRUDFHandler INSTANCE = new ZRUDFHandler();

    public static ZRUDFHandler getInstance() {
        return INSTANCE;
    }

    /** operation "add" puts the column in the list (or updates it), "delete" takes it out; sync says whether the sync uploads it. */
    public void updateZRAdditionalFields(String tableName, String columnName, String displayName, boolean sync, String fieldType, String operation) throws Exception {
        // Example: table WorkOrder_Fields and column UDF_CHAR1 give parameter
        // WorkOrder_Fields.UDF_CHAR1, which the exporter compares case-insensitively with
        // table.column.
        String parameter = tableName + "." + columnName;
        // Any operation other than delete, add included, rewrites the whole value.
        if ("delete".equals(operation)) {
            ZRConfigurator.getInstance().deleteZReportsConfigurationDetails(CATEGORY, parameter);
            return;
        }
        String value = new JSONObject().put("display_name", displayName).put("field_type", fieldType).put("sync", sync).toString();
        ZRConfigurator.getInstance().updateZReportsConfigurationDetails(CATEGORY, parameter, value);
    }
}
