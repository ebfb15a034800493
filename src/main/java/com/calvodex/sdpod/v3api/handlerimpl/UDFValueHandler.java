/*
 * Reads the definitions of a module's custom fields and writes their values. getDynamicFields
 * turns the ColumnAliases rows of the holder's category into DynamicField metadata, choosing each
 * field's type from its reference entity and display type. saveValues, which DefaultEntityHandler
 * calls after the record's own row is written, converts each value given under a holder, groups
 * the columns by table and writes one row per table keyed by the record's id, updating that row or
 * inserting it. Option text for pick-list id columns is turned into option ids by searching the
 * option entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values of a module's custom fields. A UDF holder field ("udf_fields") names the category of
 * the custom fields; each field's value is kept in the field's table and column, in the row of the
 * record (the table's key column is the module's identifier column).
 */
public class UDFValueHandler {

    /**
     * The custom fields of the holder's category, by name. Selectable fields without a reference
     * entity keep an option id (a PickListValues id) unless their column holds text.
     */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        Map<String, Field> fields = new LinkedHashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), getCategoryId(udfHolder.getUDFCategory()), Criteria.EQUAL));
        // Sorted by COLUMNALIASESID in ascending order and kept in a LinkedHashMap, so fields come
        // back in the order they were defined.
        query.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        for (Iterator rows = dobj.getRows("ColumnAliases"); rows.hasNext(); ) {
            Row row = (Row) rows.next();
            String column = (String) row.get("COLUMNNAME");
            // Alias rows without a column have nowhere to keep a value, so they are skipped.
            if (column == null) {
                continue;
            }
            String displayType = (String) row.get("FIELD_TYPE");
            CustomFieldType customFieldType = CustomFieldType.getFieldType(displayType);
            String refEntity = (String) row.get("REFERENCE_ENTITY");
            FieldType type = FieldType.STRING;
            // A reference entity wins over the display type. After that, DATE_TIME gives DATETIME,
            // and a numeric field, an attachment, or a selectable field whose column starts with
            // the pick-list column name gives LONG, which holds option ids. Everything else,
            // including a selectable field on another column, stays STRING.
            if (refEntity != null) {
                type = FieldType.REFERED_FIELD;
            } else if (customFieldType == CustomFieldType.DATE_TIME) {
                type = FieldType.DATETIME;
            } else if (customFieldType == CustomFieldType.NUMERIC || customFieldType == CustomFieldType.ATTACHMENT
                    || (customFieldType.isSelectable() && column.startsWith(CustomFieldType.PICK_LIST.getColumnName()))) {
                type = FieldType.LONG;
            }
            JSONObject meta = new JSONObject().put("column", column).put("table", row.get("TABLENAME")).put("type", type.name())
                    .put("selectable", customFieldType.isSelectable()).putOpt("ref_entity", refEntity);
            // The field name is the lower-cased column name, and saveValues looks input keys up by
            // this name.
            String name = column.toLowerCase();
            fields.put(name, new DynamicField(name, udfHolder.getEntity(), meta, ((Number) row.get("COLUMNALIASESID")).longValue(), displayType, (String) row.get("ALIASNAME")));
        }
        return fields;
    }

    private static Long getCategoryId(String categoryName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EntityCategory"));
        query.addSelectColumn(Column.getColumn("EntityCategory", "CATEGORYID"));
        query.setCriteria(new Criteria(Column.getColumn("EntityCategory", "NAME"), categoryName, Criteria.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        // No category with that name gives null.
        return dobj.containsTable("EntityCategory") ? ((Number) dobj.getFirstValue("EntityCategory", "CATEGORYID")).longValue() : null;
    }

    /**
     * Writes the custom-field values the input gives under the entity's UDF holders into the row of
     * the record, adding the row when the record has none yet.
     */
    public static void saveValues(Entity entity, Long id, JSONObject input) throws Exception {
        // Custom-field tables are keyed by the module's identifier column, so the record's id
        // links their rows to the record.
        String keyColumn = entity.getIdentifierField().getColumnName();
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            // optJSONObject gives null when the holder is missing or is not an object; such a
            // holder, like an empty one, writes nothing.
            JSONObject values = input.optJSONObject(holder.getName());
            if (values == null || values.isEmpty()) {
                continue;
            }
            // The field definitions are read again for each holder on every call.
            Map<String, Field> dynamicFields = getDynamicFields(holder);
            Map<String, Map<String, Object>> columnsByTable = new LinkedHashMap<>();
            for (String name : values.keySet()) {
                // Every value is converted before any row is written, so an unknown name or a bad
                // value throws before this holder's writes start.
                DynamicField field = (DynamicField) dynamicFields.get(name);
                if (field == null) {
                    throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Unknown field " + name);
                }
                // Columns are grouped by table, so fields kept in two tables give two writes, each
                // with all of that table's columns.
                columnsByTable.computeIfAbsent(field.getTableName(), t -> new LinkedHashMap<>()).put(field.getColumnName(), toColumnValue(field, values));
            }
            for (Map.Entry<String, Map<String, Object>> table : columnsByTable.entrySet()) {
                writeRow(table.getKey(), keyColumn, id, table.getValue());
            }
        }
    }

    private static void writeRow(String tableName, String keyColumn, Long id, Map<String, Object> columns) throws Exception {
        Criteria byKey = new Criteria(Column.getColumn(tableName, keyColumn), id, Criteria.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, keyColumn));
        query.setCriteria(byKey);
        // An existing row is updated with the given columns only, so the other custom-field values
        // in it are kept.
        if (DataAccessUtil.getInstance().get(query).containsTable(tableName)) {
            UpdateQueryImpl update = new UpdateQueryImpl(tableName);
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                update.setUpdateColumn(column.getKey(), column.getValue());
            }
            update.setCriteria(byKey);
            ResourcesUtil.getInstance().update(update);
        } else {
            // When the record has no row in this table yet, a new row holding the key and the
            // given columns is added.
            Row row = new Row(tableName);
            row.set(keyColumn, id);
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                row.set(column.getKey(), column.getValue());
            }
            DataObject dobj = new DataObject();
            dobj.addRow(row);
            ResourcesUtil.getInstance().update(dobj);
        }
    }

    /**
     * References and dates may come as {"id": ..} and {"value": ..}; an option is named by its text
     * ("Blue" or {"name": "Blue"}) and, for an id column, must be one of the field's options.
     */
    private static Object toColumnValue(DynamicField field, JSONObject values) throws Exception {
        String name = field.getName();
        // An explicit null clears the column.
        if (values.isNull(name)) {
            return null;
        }
        JSONObject objectValue = values.optJSONObject(name);
        try {
            if (field.getFieldType() == FieldType.REFERED_FIELD) {
                // A reference comes as an id or as {"id": ..} and is stored as the id, so {"id":
                // 7} gives 7.
                return objectValue != null ? objectValue.getLong("id") : values.getLong(name);
            }
            if (field.getFieldType() == FieldType.DATETIME) {
                // A date comes as a number or as {"value": ..}, and the number is stored.
                return objectValue != null ? objectValue.getLong("value") : values.getLong(name);
            }
            if (field.isSelectable()) {
                String text = objectValue != null ? objectValue.getString("name") : values.getString(name);
                // LONG columns store the option id found by getOptionId; text columns store the
                // text itself.
                return field.getFieldType() == FieldType.LONG ? getOptionId(field, text) : text;
            }
            // Plain fields: LONG columns take a number and all others take text.
            return field.getFieldType() == FieldType.LONG ? values.getLong(name) : values.getString(name);
        } catch (JSONException e) {
            throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Invalid value for " + name);
        }
    }

    private static Long getOptionId(DynamicField field, String text) throws Exception {
        // Searches the option entity for name IS text AND field IS this field's id, so the same
        // text among another field's options is not matched.
        JSONObject criteria = RuleParser.getCriteriaObject("name", text, RuleParser.IS);
        RuleParser.combine(criteria, RuleParser.getCriteriaObject("field", field.getId(), RuleParser.IS), "AND");
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteria)).build();
        EntityBeanObject option = ((DefaultEntityHandler) Entity.getByName("option").getHandlerInstance()).searchAndGet(rule);
        // Text that is not one of the field's options gives INVALID_VALUE.
        if (option == null) {
            throw new SDPAPIException(SDPAPIException.INVALID_VALUE, field.getName(), "No option " + text + " for " + field.getName());
        }
        return option.getId();
    }
}
