/*
 * Writes one AdminAuditHistory row per changed field of an admin settings change. Every row
 * carries the same module, operation, entity id, signed-in user and time, and all rows are stored
 * together in one update.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The audit trail of the administrators' settings changes, kept in AdminAuditHistory.
 */
public class AdminAuditHistoryUtil {

    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Records one row a changed field, with the module, operation and entityId of paramMap, the
     * signed-in user and the time. entityJSON, the changed entity when there is one, is not kept.
     */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, JSONObject entityJSON, Map<String, Object> paramMap) throws Exception {
        DataObject dataObject = new DataObject();
        // Taken once, so every row of one change carries the same AUDIT_TIME and the rows can be
        // grouped as one change.
        long now = System.currentTimeMillis();
        for (FieldDiff fieldDiff : fieldDiffs) {
            Row row = new Row("AdminAuditHistory");
            row.set("MODULE", paramMap.get("module"));
            row.set("OPERATION", paramMap.get("operation"));
            row.set("ENTITY_ID", paramMap.get("entityId"));
            row.set("FIELD_NAME", fieldDiff.getFieldName());
            // A null old or new value stays null rather than becoming the text "null"; any other
            // value is stored as its string form, so 5 becomes "5".
            row.set("OLD_VALUE", fieldDiff.getOldValue() == null ? null : String.valueOf(fieldDiff.getOldValue()));
            row.set("NEW_VALUE", fieldDiff.getNewValue() == null ? null : String.valueOf(fieldDiff.getNewValue()));
            row.set("USER_ID", ServiceDeskUtil.getInstance().getUserId());
            row.set("AUDIT_TIME", now);
            dataObject.addRow(row);
        }
        // All rows go in one update; an empty list gives an empty DataObject.
        ResourcesUtil.getInstance().update(dataObject);
    }
}
