/*
 * Supplies the per-category decisions used when custom fields are stored: the table that holds a
 * category's values, the table and data type of a new column, the rule for reference columns, and
 * the clean-up after a field is deleted. AdditionalFieldUtil.getCategoryInstance builds one
 * instance per category by reflection and keeps it, so a subclass named as agent must keep a
 * public constructor that takes the category. Each method here returns the default, read from the
 * category's configuration where one is needed.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

/**
 * Where and how the custom fields of a category are stored, as its configuration says. A category's
 * configuration may name a subclass as "agent" to change this.
 */
public class AdditionalFieldAgent {

    /**
     * Key into categories.json; for an unknown category every configuration read throws
     * IllegalArgumentException.
     */
    protected final String category;

    public AdditionalFieldAgent(String category) {
        this.category = category;
    }

    /** The category's UDF table. */
    public String getUDFTable(EntityBeanObject udfBean) {
        // The configured udf_table name is passed through getDynamicTableName to get the table
        // actually used.
        return MDHSettings.getInstance().getDynamicTableName((String) AdditionalFieldUtil.getConfig(category, "udf_table"));
    }

    /** The table for a text field's column: the UDF table itself. */
    public String changeUDFTableForColumnCreation(String udfTable, EntityBeanObject udfBean) {
        return udfTable;
    }

    /** Text for a selectable field whose values are kept as text, else the field type's data type. */
    public String getColumnDataType(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText, String tableName) {
        // saveAsText is unboxed, so a null flag throws NullPointerException.
        return saveAsText ? CustomFieldType.SINGLE_LINE.getDataType() : fieldType.getDataType();
    }

    /** A reference column is emptied when the record it names is deleted. */
    public int getFKConstraint(EntityBeanObject udfBean) {
        return CustomModuleUtil.FK_SET_NULL;
    }

    /** After a field is deleted, its options go with it. */
    public void fieldsPostDBOperations(EntityEvent entityEvent) throws Exception {
        // Only DELETE events act; any other event type returns with nothing changed.
        if (entityEvent.getType() == EventType.DELETE) {
            // Options sit in the table of the option entity's identifier field. They are matched
            // on FIELD_ID against the deleted field's id, which is taken from the request's
            // oldBean.
            Entity optionEntity = Entity.getByName((String) AdditionalFieldUtil.getConfig(category, "option_entity"));
            Field idField = optionEntity.getIdentifierField();
            DataAccessUtil.getInstance().delete(idField.getTableName(), new Criteria(Column.getColumn(idField.getTableName(), "FIELD_ID"), entityEvent.request.authInfo.oldBean.getId(), Criteria.EQUAL));
        }
    }
}
