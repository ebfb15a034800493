/*
 * Keeps GlobalConfig settings keyed by CATEGORY and PARAMETER. Both public methods build the same
 * query, so a read after addOrUpdateGlobalConfig sees the value that was written. The write works
 * as read-then-save: it fetches the matching row, changes it or adds a new one in the fetched
 * DataObject, and saves that object back.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Reads and writes the GlobalConfig settings, each named by its PARAMETER and CATEGORY.
 */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The stored value, or null when there is no such row. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(query(parameter, category));
        // With several rows for the same key, the first one fetched is used. The stored text is
        // returned without parsing.
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    /** Updates the row of that parameter and category, or adds it when there is none. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(query(parameter, category));
        Row row;
        // The empty fetched object is reused for the insert, so the save writes just this new row.
        if (dataObject.isEmpty()) {
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject.addRow(row);
        } else {
            row = dataObject.getFirstRow("GlobalConfig");
            // Only PARAMVALUE changes. CATEGORY and PARAMETER keep their values, so the row keeps
            // its identity.
            row.set("PARAMVALUE", value);
            dataObject.updateRow(row);
        }
        ResourcesUtil.getInstance().update(dataObject);
    }

    private SelectQuery query(String parameter, String category) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        // All columns are selected, so the row that is later saved back carries every column.
        sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL);
        sq.setCriteria(criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)));
        return sq;
    }
}
