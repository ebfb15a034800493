package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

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
        String parameter = tableName + "." + columnName;
        Criteria criteria = new Criteria(Column.getColumn("ZReportsConfiguration", "CATEGORY"), CATEGORY, 0)
                .and(new Criteria(Column.getColumn("ZReportsConfiguration", "PARAMETER"), parameter, 0));
        if ("delete".equals(operation)) {
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete("ZReportsConfiguration", criteria);
            return;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ZReportsConfiguration"));
        query.addSelectColumn(Column.getColumn("ZReportsConfiguration", "*"));
        query.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        String value = new JSONObject().put("display_name", displayName).put("field_type", fieldType).put("sync", sync).toString();
        Row row = dataObject.getRow("ZReportsConfiguration", criteria);
        if (row == null) {
            row = new Row("ZReportsConfiguration");
            row.set("CATEGORY", CATEGORY);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            dataObject.updateRow(row);
        }
        ResourcesUtil.getInstance().update(dataObject);
    }
}
