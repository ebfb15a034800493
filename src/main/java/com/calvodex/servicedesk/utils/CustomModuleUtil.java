/*
 * Builds ALTER TABLE statements by joining the given table names, column names and types into SQL
 * text, and runs each through SDQueryExecutor.execUpdate. Names and types go into the text exactly
 * as given. Adding a column and adding its foreign key are separate calls, so a caller that needs
 * both can wrap them in SDTxHandler.runInTransaction.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Logger;

/**
 * Changes the tables that hold custom fields: adds and drops their columns and the foreign keys of
 * the columns that hold ids. Runs in the thread's transaction when one is open.
 */
public class CustomModuleUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomModuleUtil.class.getName());

    /** Foreign key action on delete of the referenced row: the column is emptied. 0 is no action. */
    public static final int FK_SET_NULL = 2;

    /** Adds the column; a size above 0 is put after the data type. */
    public static void addDynamicColumn(String tableName, String columnName, String dataType, int size) throws Exception {
        // VARCHAR with size 250 gives VARCHAR(250), while BIGINT with size 0 stays BIGINT.
        String type = size > 0 ? dataType + "(" + size + ")" : dataType;
        SDQueryExecutor.execUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type);
        LOGGER.info("Added column " + columnName + " " + type + " to " + tableName);
    }

    /** Drops the column with its foreign key. */
    public static void removeColumn(String tableName, String columnName) throws Exception {
        SDQueryExecutor.execUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
        LOGGER.info("Dropped column " + columnName + " of " + tableName);
    }

    /** onDelete: 0 (no action) or FK_SET_NULL. */
    public static void addForeignKey(String tableName, String refTable, String columnName, String refColumn, int onDelete) throws Exception {
        // Any value other than FK_SET_NULL, not only 0, adds no ON DELETE clause. The constraint
        // is named table_column_FK, so table Orders with column Owner_ID gives Orders_Owner_ID_FK.
        String action = onDelete == FK_SET_NULL ? " ON DELETE SET NULL" : "";
        SDQueryExecutor.execUpdate("ALTER TABLE " + tableName + " ADD CONSTRAINT " + tableName + "_" + columnName + "_FK FOREIGN KEY (" + columnName
                + ") REFERENCES " + refTable + " (" + refColumn + ")" + action);
    }
}
