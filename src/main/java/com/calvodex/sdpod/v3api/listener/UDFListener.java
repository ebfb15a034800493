/*
 * Listener for custom field records that manages the physical database column behind each field.
 * Before an add, it picks the field's table and the first free column name for the category,
 * creates that column (plus copies in any extra tables and any foreign keys), and writes
 * table_name, column_name and admin_label onto the bean. Updates are skipped before the write.
 * After an add or delete, it updates the category's field count, syncs the field with ZRUDFHandler
 * on service desk builds, drops the columns on delete, and then calls the category agent. In bulk
 * requests, afterDBEvent keeps the category and entity id as transient request values, and
 * bulkCompletionEvent does one count update once the call has succeeded.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UDFListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(UDFListener.class.getName());

    public UDFListener(){}

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
        EventType type = entityEvent.getType();

        // Updates return here, so no column is created or changed for them before the write.
        if (type == EventType.UPDATE) {
            return;
        }

        // On delete only the old read-only bean is available; on add, the puts below change the
        // new bean, so the stored record carries the chosen table, column and label.
        EntityBeanObject udfBean = (type == EventType.DELETE) ?entityEvent.old_ro_beanobj: entityEvent.new_beanobj;
        String fieldTypeStr = udfBean.getString("field_type");
        CustomFieldType fieldType = CustomFieldType.getFieldType(fieldTypeStr);
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        // This may be null while the category is partial; for adds it is reloaded from the full
        // record below.
        String categoryName = categoryBean.optString("name", null);
        if (type == EventType.ADD) {
            Long catId;
            String columnName;
            // Stays false unless the field is selectable, has neither reference_entity nor
            // refer_field, and the category saves selected values as text.
            Boolean saveAsText = false;
            // A partial category is replaced by the full record, because the column-name and
            // column-creation steps below read its id and name.
            if(categoryBean.isPartialObject()){
                catId = categoryBean.getId();
                categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category",catId);
                udfBean.put("category",categoryBean);
                categoryName = categoryBean.getString("name");
            }
            // Plain selectable fields start inactive; saveAsText switches their column prefix to
            // UDF_CHAR and changes the data type chosen for the column.
            if(fieldType.isSelectable() && udfBean.isNull("reference_entity") && udfBean.isNull("refer_field")){
                udfBean.put("inactive",true);
                saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
            }
            AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
            String udfTable = udfAgent.getUDFTable(udfBean);
            // Only single-line and multi-line fields let the agent move the column to a different
            // table.
            if(fieldType == CustomFieldType.SINGLE_LINE ||fieldType == CustomFieldType.MULTI_LINE){
                udfTable = udfAgent.changeUDFTableForColumnCreation(udfTable,udfBean);
            }
            udfBean.put("table_name",udfTable);
            columnName = getNextFreeColumnName(udfBean, fieldType,saveAsText);
            // The column is created before column_name is put on the bean, so a failed creation
            // leaves the bean without a column name.
            addDynamicColumn(udfTable, columnName, udfBean, fieldType,saveAsText);
            udfBean.put("column_name",columnName);
            // adding columns into multiple tables
            List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName,udfTable);
            if(!extraTableList.isEmpty()){
                for(String table : extraTableList) {
                    addDynamicColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName, udfBean, fieldType,saveAsText);
                }
            }
            // Each attribute key is paired with the next reserved attribute column in iteration
            // order; the loop stops when either runs out, so attributes beyond the reserved
            // columns get no column_name.
            if(!udfBean.isNull("options_additional_attribute_config")){
                JSONObject additionalAttributes = udfBean.getJSONObject("options_additional_attribute_config");
                Iterator<String> iterator = additionalAttributes.keys();
                Iterator<String> columnIterator =  AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES_COLUMNS.iterator();
                while(iterator.hasNext() && columnIterator.hasNext()){
                    String attribute = iterator.next();
                    String attrColumnName = columnIterator.next();
                    additionalAttributes.getJSONObject(attribute).put("column_name",attrColumnName);
                }
            }
        }
    }

    //Finds the first unused column name for the field type and sets the admin label.
    private String getNextFreeColumnName(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText) throws Exception {
        // The prefix is UDF_CHAR for selectable values saved as text, otherwise the field type's
        // own column prefix.
        String partialColName = (fieldType.isSelectable() && saveAsText) ? "UDF_CHAR" :  fieldType.getColumnName() ;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        // The category config decides below which data source is searched for names already in
        // use.
        EntityBeanObject categoryConfigBean =((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());
        //Fetching Column Aliases
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), Criteria.EQUAL);
        // The STARTS_WITH match limits aliases to this category and prefix, e.g. prefix UDF_CHAR
        // matches UDF_CHAR1 and UDF_CHAR12.
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), partialColName, Criteria.STARTS_WITH));
        query.setCriteria(crit);
        SortColumn sortCol = new SortColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"),false);
        query.addSortColumn(sortCol);
        DataObject dob = null;
        // A config with a portal is queried through DataAccessUtil; without one, MDHSettings reads
        // the data of all help desks.
        if(!categoryConfigBean.isNull("portal")) {
            dob = DataAccessUtil.getInstance().get(query);
        } else{
            dob = MDHSettings.getInstance().getAllHelpdeskData(query);
        }
        //Fetching the column name already in use
        List<String> inUseColumns = new ArrayList<>();
        // With no alias rows the list stays empty and the loop below returns prefix plus 1.
        if(dob.containsTable("ColumnAliases")){
            Iterator<String> iter = dob.get("ColumnAliases","COLUMNNAME");

            while(iter.hasNext()){
                inUseColumns.add(iter.next());
            }
        }
        int iterate = 1;
        String columnName = partialColName+iterate;
        int colSize = inUseColumns.size();
        // Picks the lowest suffix from 1 that is not in use: with UDF_CHAR1, UDF_CHAR2 and
        // UDF_CHAR4 in use (size 3), it tries 1 and 2 and returns UDF_CHAR3. If names 1 to n are
        // all taken, it ends at n+1, so colSize is a sufficient bound.
        while(iterate<=colSize){
            if(inUseColumns.contains(columnName)){
                iterate++;
                columnName = partialColName+iterate;
            }else{
                break;
            }
        }
        // The admin label reuses the same suffix, e.g. the type's label followed by " 3".
        udfBean.put("admin_label", fieldType.getAdminLabel() + " " + iterate);
        return columnName;
    }

    private void addDynamicColumn(String tableName, String columnName, EntityBeanObject udfBean, CustomFieldType fieldType,Boolean saveAsText) throws Exception{
        String category = udfBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        // The agent picks the SQL type for this table; foreign keys below are added only when that
        // type is BIGINT.
        String dataType = udfAgent.getColumnDataType(udfBean, fieldType,saveAsText,tableName);
        CustomModuleUtil.addDynamicColumn(tableName, columnName, dataType, -1);
        if(!udfBean.isNull("reference_entity")){
            //reference column for module selection config field.
            Entity refEnt = null;
            // Attachment fields always point at the attachment entity, whatever name
            // reference_entity holds.
            if (fieldType == CustomFieldType.ATTACHMENT){
                refEnt = Entity.getByName("attachment");
            } else{
                String referEntStr = udfBean.getEntityBeanObject("reference_entity").optString("name");
                refEnt = Entity.getByName(referEntStr);
            }
            // An unknown entity name leaves refEnt null, and the column is kept without a foreign
            // key.
            if(refEnt!=null){
                if( "BIGINT".equals(dataType)) {
                    Field idField = refEnt.getIdentifierField();
                    String refTable = idField.getTableName();
                    String refColumn = idField.getColumnName();
                    // The key points at the referenced entity's identifier column, with the
                    // constraint given by the agent for this bean.
                    CustomModuleUtil.addForeignKey(tableName, refTable, columnName, refColumn,udfAgent.getFKConstraint(udfBean));
                }
            }
        }else if(fieldType.isSelectable() && !saveAsText && "BIGINT".equals(dataType)) {
            String entityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
            Entity curEntity = Entity.getByName(entityName);
            String curEntityTableName = curEntity.getIdentifierField().getTableName();
            CustomModuleUtil.addForeignKey(tableName, curEntityTableName, columnName, "PickListID", 0);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
        EventType type = entityEvent.getType();
        // For delete and mark-as-deleted, the bean is the oldBean kept on the request's auth info,
        // which still holds table_name and column_name.
        EntityBeanObject udfBean = type == EventType.DELETE || type == EventType.MARKED_AS_DELETED ? entityEvent.request.authInfo.oldBean : entityEvent.new_beanobj;
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String category = categoryBean.getString("name");
        String fieldTypeStr = udfBean.getString("field_type");
        CustomFieldType customFieldType =CustomFieldType.getFieldType(fieldTypeStr);
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        if(type == EventType.ADD || type==EventType.DELETE){
            Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(category, "field_shareable");
            Long entityId = null;
            APIRequest apiRequest = entityEvent.request;
            // Only an explicit false for field_shareable ties the count to a module entity; null
            // or true leaves entityId null.
            if(isFieldSharable != null && !isFieldSharable){
                // In a bulk delete, the entity id stored by an earlier record of the same request
                // is reused.
                if(type == EventType.DELETE && apiRequest.getTransientValue("entity_id") != null)
                    entityId = (Long) apiRequest.getTransientValue("entity_id");
                else {
                    entityId = udfBean.has("module") ? udfBean.getEntityBeanObject("module").getId() : null;
                    // The first record of a bulk request stores its entity id; later records do
                    // not overwrite it.
                    if (apiRequest.isBulkOperation() && apiRequest.getTransientValue("entity_id") == null) {
                        apiRequest.setTransientValue("entity_id", entityId);
                    }
                }
            }
            // Single requests update the count now; bulk requests record the category once and
            // leave the update to bulkCompletionEvent.
            if(!apiRequest.isBulkOperation()) {
                AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId(), entityId);
            } else if(apiRequest.getTransientValue("category") == null){
                apiRequest.setTransientValue("category",categoryBean.getId());
            }
            String tableName = udfBean.getString("table_name");
            String columnName = udfBean.getString("column_name");
            // Attachment and HTML fields are not sent; a failure is only logged, so column removal
            // below still runs.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && !customFieldType.equals(CustomFieldType.ATTACHMENT) && !customFieldType.equals(CustomFieldType.HTML)) {
                try {
                    ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName, columnName, udfBean.getString("display_name"), true, fieldTypeStr, type == EventType.ADD ? "add" : "delete");
                } catch  (Exception exception){
                    LOGGER.log(Level.SEVERE, "Error while calling updateZRAdditionalFields", exception);
                }
            }
            // Columns are dropped only on delete, from the main table and from the extra tables
            // found the same way as at creation.
            if(type == EventType.DELETE) {
                CustomModuleUtil.removeColumn(tableName, columnName);
                List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(category,tableName);
                if(!extraTableList.isEmpty()){
                    for(String table : extraTableList) {
                        CustomModuleUtil.removeColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName);
                    }
                }
            }
        }
        // Runs for every event type, including updates and mark-as-deleted.
        udfAgent.fieldsPostDBOperations(entityEvent);
    }
    @ListenerEvents(
            {@ListenerEvent(eventType = EventType.ADD,policyType = PolicyType.ALL),
                    @ListenerEvent(eventType = EventType.DELETE,policyType = PolicyType.ALL)}
    )
    public void bulkCompletionEvent(EntityEvent entityEvent) throws Exception {
        APIRequest apiRequest = entityEvent.request;
        // The count is updated once, and only if the whole call succeeded, using the transient
        // values set in afterDBEvent; entity_id may still be null for shareable categories.
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            AdditionalFieldUtil.udfFieldsCountUpdate((Long) apiRequest.getTransientValue("category"), (Long) apiRequest.getTransientValue("entity_id"));
        }
    }
}
