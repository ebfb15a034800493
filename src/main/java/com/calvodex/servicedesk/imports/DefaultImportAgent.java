/*
 * Turns spreadsheet rows into JSON input for the v3 entity API and resolves each reference in that
 * input to an existing record id, creating missing referred records when the client allows it. It
 * also checks role-based permission and writes per-row outcomes into an Excel results workbook.
 * initialise has to run before the row methods, since it stores the client input and user id and
 * creates the caches that id lookups write into. checkReferenceAndReturnId translates uploaded ids
 * through a per-entity in-memory map, then the ImportIDMappings table, and confirms each hit with
 * validateId, whose successes are cached per entity name.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent bound to one module name. Its methods are public or protected and not final, so a subclass
 * can override hooks such as getReferEntityUniqueFieldMap or getReqPathForConvenienceOperation to
 * change how references are searched and where requests go.
 */
public class DefaultImportAgent implements ImportAgent {

    /**
     * Key for the ImportUtil configuration lookups made through this field, such as roles,
     * mandatory_fields, non_importable_fields and module_display_name.
     */
    protected final String module;
    private static final Logger LOGGER = Logger.getLogger(ImportAgent.class.getName());
    protected static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Stays null until initialise finds a mappings object; while it is null, getDateTimeFormat
     * uses DATEFORMAT.
     */
    protected String selectedDtFormat = null;
    /**
     * Client request for the run; it is later read for mappings, addReferEntityIfNotExists and
     * import_module.
     */
    protected JSONObject inputFromClient = null;
    protected HashMap<EntityOperation, HashMap<Long, Boolean>> baseEntityIdToPermissionsMap;
    /**
     * Maps an entity name to the ids that already passed validateId, so a repeated id skips the
     * validation request. Ids that failed are not stored and are checked again each time.
     */
    protected HashMap<String, ArrayList<Long>> entityValidCreatedIdMap;
    /**
     * Maps an entity name to a map from the id written in the sheet to the id of the record it
     * resolved to. checkReferenceAndReturnId fills it and postDeleteOperations prunes it.
     */
    protected HashMap<String, HashMap<Long, Long>> entityInputVsCreatedIdMap;


    /**
     * Entity being imported, set through setEntity. appendAssociatedEntityInputData and the option
     * branch of getRuleToSearchReferEntity read its fields, so it has to be set before those run.
     */
    protected Entity entity = null;
    /**
     * Results workbook assigned by createResultsFile; the tab builders add sheets to it, so they
     * depend on that assignment.
     */
    protected WritableWorkbook workbook = null;
    /**
     * Starts true and is switched to false by isAuthorizedForEntityOperation when an operation has
     * no allowed and no actual roles; nothing in this class sets it back to true.
     */
    private Boolean hasDynamicRolesForEntityOperations = true;

    protected Long userId;

    public DefaultImportAgent(String module) {
        this.module = module;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }


    /**
     * Each call replaces the client input and user id and starts with empty permission, validation
     * and id-mapping caches, so nothing carries over from an earlier run on the same agent.
     */
    public void initialise(JSONObject inputFromClient, Long userId) throws Exception {
        this.inputFromClient = inputFromClient;

        if(!inputFromClient.isNull("mappings")){
            // Set whenever mappings exists, even if both parts are empty; it is then empty, and
            // DATEFORMAT is not used.
            this.selectedDtFormat = (inputFromClient.getJSONObject("mappings").optString("date_format")+" "+inputFromClient.getJSONObject("mappings").optString("time_format")).trim();
        }
        baseEntityIdToPermissionsMap = new HashMap<EntityOperation, HashMap<Long, Boolean>>();
        entityValidCreatedIdMap = new HashMap<>();
        entityInputVsCreatedIdMap = new HashMap<>();
        this.userId = userId;
    }

    /**
     * Builds the request path for importing entity under a parent. The parent id is first
     * translated through the import id mappings, falling back to the raw id when no mapping
     * exists, and the path uses the first reference field of the parent whose referred entity is
     * this entity. With parent plural P, resolved id 5 and field F the result is "/P/5/F". It
     * returns null when no parent name is given or when no reference field of the parent points to
     * the entity.
     */
    public String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, JSONObject inputData) throws Exception {
        String reqPath = null;
        Long moduleId = null;
        if (parentEntityName != null) {
            moduleId = checkReferenceAndReturnId(parentEntityId, parentEntityName, userId);
            if(moduleId==null){moduleId=parentEntityId;}
            Entity parentEntity = Entity.getByName(parentEntityName);
            List<Field> refEntityFields = EntityFields.getRefEntityFields(parentEntity);
            for (Field refField : refEntityFields) {
                if (refField.getRefEntityName().equals(entity.getName())) {
                    reqPath = "/" + parentEntity.getPluralName() + "/" + moduleId + "/"+refField.getName();
                    return reqPath;
                }
            }
        }
        return reqPath;
    }

    /**
     * Maps an entity name to the field used to identify a referred record. The base map is empty,
     * so every lookup in this class falls back to "name"; overriding it changes the key used when
     * building reference JSON and search rules.
     */
    public Map<String, String> getReferEntityUniqueFieldMap() throws Exception {
        return new HashMap<String, String>();
    }


    /**
     * Builds one row's input in three passes: plain mapped fields, then custom (UDF) fields under
     * each UDF holder, then associated entities from the module configuration. mappings takes an
     * entity field name to the sheet header to read. Cells that come back as empty strings are
     * skipped, so the field is left out rather than sent empty.
     */
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData) throws Exception {
        List<Field> fields = EntityFields.getFields(entity);
        JSONObject inputData = new JSONObject();

        for (Field field : fields) {
            String fieldName = field.getName();
            // Collection fields and UDF holders are excluded here; the second pass fills the
            // holders, and collections are not taken from cells in this method.
            if (!field.isCollection() && !field.isUDFFieldHolder() && mappings.containsKey(fieldName)) {
                String importedFieldName = mappings.getProperty(fieldName);
                String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
                if(!"".equals(cellValue)) {
                    constructInputJsonFromMappings(inputData, cellValue, field);
                }
            }
        }

        List<Field> udfHolderList = EntityFields.getUDFHolderFields(entity);
        for (int i = 0; i < udfHolderList.size(); i++) {
            Field udfHolder = udfHolderList.get(i);
            if (udfHolder != null) {
                Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(udfHolder);
                JSONObject udfInputJSON = new JSONObject();
                for (Map.Entry<String, Field> entry : dynamicFields.entrySet()) {
                    String fieldName = entry.getKey();
                    DynamicField field = (DynamicField) entry.getValue();
                    // The udf_fields mapping property holds JSON object text from UDF field name
                    // to sheet header; it is parsed again for each dynamic field.
                    if (mappings.containsKey("udf_fields")) {
                        JSONObject udfFields = new JSONObject(mappings.getProperty("udf_fields"));
                        if (udfFields.has(fieldName)) {
                            String importedUDFFieldName = udfFields.getString(fieldName);
                            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedUDFFieldName, rowData);
                            if(!"".equals(cellValue)) {
                                constructUDFInputJsonFromMappings(udfInputJSON, cellValue, field);
                            }
                        }
                    }
                    // The holder key is written inside the loop over dynamic fields. A holder with
                    // at least one dynamic field therefore always gets an object in the input,
                    // which is empty when no UDF cell was mapped or filled.
                    inputData.put(udfHolder.getName(), udfInputJSON);
                }
            }
        }

        // Associated entities are listed per entity under associated_entities in the module
        // configuration; each one adds a reference object to the row.
        List<String> associatedEntitiesList = getAssociatedEntitiesList(module, entity.getName());
        for(int i=0;i<associatedEntitiesList.size();i++){
            String associatedEntity = associatedEntitiesList.get(i);
            appendAssociatedEntityInputData(headers, rowData, associatedEntity, inputData);
        }

        return inputData;
    }

    /**
     * A missing associated_entities array yields an empty list, so no associated data is added.
     */
    protected ArrayList<String> getAssociatedEntitiesList(String module, String entityName) {
        ArrayList<String> arrList = new ArrayList<String>();
        JSONArray jArray = ImportUtil.getInstance().getEntityConfig(module, entityName).optJSONArray("associated_entities");
        if(jArray!=null) {
            for (int i = 0; i < jArray.length(); i++) {
                arrList.add(jArray.getString(i));
            }
        }
        return arrList;
    }

    /**
     * Reads the client mapping under mappings.<entityName>, which maps the unique field of the
     * associated entity to a sheet header. It stores {uniqueField: cell value} under the first
     * reference field of the current entity that points to entityName. For header H holding cell X
     * the row gets {"R": {"name": "X"}}, where R is that reference field. When no reference field
     * matches, the object is stored under an empty key; with no mapping for the entity the input
     * is returned unchanged.
     */
    protected JSONObject appendAssociatedEntityInputData(Vector headers, Vector rowData, String entityName, JSONObject inputData) throws Exception {
        String uniqueFieldName = getReferEntityUniqueFieldMap().get(entityName) !=null? getReferEntityUniqueFieldMap().get(entityName):"name";
        JSONObject associatedEntityMapping = inputFromClient.optJSONObject("mappings").optJSONObject(entityName);

        if(associatedEntityMapping!=null) {
            String columnName = associatedEntityMapping.optString(uniqueFieldName);
            String entityFieldValueFromMapping = ImportUtil.getInstance().getCellValueFromRow(headers, columnName, rowData);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put(uniqueFieldName, entityFieldValueFromMapping);

            List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);
            String referFieldName = "";
            for (Field refField : refEntityFields){
                if(refField.getRefEntityName().equals(entityName)){
                    referFieldName=refField.getName();
                    break;
                }
            }

            inputData.put(referFieldName, jsonObj);

            return inputData;
        }

        return inputData;
    }


    /**
     * Converts one cell into the value the API expects for field. A reference becomes an object
     * keyed by the referred entity's unique field, DATE and DATETIME cells become {"value":
     * millis}, and any other type is passed on as the raw string. A date cell that cannot be
     * parsed leaves the field out of the input entirely, except created_time, which falls back to
     * the current time. For a DATE cell "12345" the parse is numeric, so the field gets {"value":
     * 12345}.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field) throws Exception {
        Object value = cellValue;
        Boolean isValidValue = true;
        if (cellValue != null && field.getRefEntity() != null) {
            JSONObject referEntityInputJSON = new JSONObject();
            String uniqueFieldName = getReferEntityUniqueFieldMap().get(field.getRefEntityName()) !=null? getReferEntityUniqueFieldMap().get(field.getRefEntityName()):"name";
            referEntityInputJSON.put(uniqueFieldName, cellValue);
            // Status references also carry the same cell text as internal_name, so both keys are
            // present in the object.
            if("status".equals(field.getRefEntityName())){referEntityInputJSON.put("internal_name",cellValue);}
            value = referEntityInputJSON;
        } else if (cellValue != null && field.getFieldType() == FieldType.DATE) {
            Long date = getDate(cellValue, 0L);
            if (date != 0L) {
                value = new JSONObject().put("value", date);
            } else {
                isValidValue = false;
            }
        } else if (cellValue != null && field.getFieldType() == FieldType.DATETIME) {
            if ("created_time".equals(field.getName())) {
                value = new JSONObject().put("value", getDateTime(cellValue, new Date().getTime()));
            } else {
                Long date = getDateTime(cellValue, 0L);
                if (date != 0L) {
                    value = new JSONObject().put("value", date);
                } else {
                    isValidValue = false;
                }
            }
        }

        if(isValidValue ) {
            constructInputJsonWithGroupHolders(field, inputJSON, value);
        }
    }

    /**
     * Writes value under the field's name, or nests it under its group object when the field
     * belongs to a group. An existing group object is reused, so grouped fields a and b of group g
     * end up as {"g": {"a": ..., "b": ...}}.
     */
    private void constructInputJsonWithGroupHolders(Field field, JSONObject inputJSON, Object value) {
        if(field.getGroup() == null){
            inputJSON.put(field.getName(), value);
        }
        else{
            String groupHolder = field.getGroup();
            JSONObject groupHolderJson= new JSONObject();
            if(inputJSON.optJSONObject(groupHolder) != null){
                groupHolderJson = inputJSON.getJSONObject(groupHolder);
            }
            groupHolderJson.put(field.getName(), value);
            inputJSON.put(groupHolder, groupHolderJson);
        }
    }

    /**
     * UDF counterpart of constructInputJsonFromMappings, with these rules. An unparsable date is
     * simply not written. A MULTI_SELECT cell has to be JSON array text such as ["x","y"] and is
     * not written otherwise. Selectable fields, referring or not, become {uniqueField: cell}.
     * Types are tested in order, so a date type wins over selectability, and anything else is
     * stored as the raw string.
     */
    public void constructUDFInputJsonFromMappings(JSONObject udfInputJSON, String cellValue, DynamicField field) {
        String fieldName = field.getName();
        if (cellValue != null && field.getFieldType() == FieldType.DATETIME) {
            Long date = getDateTime(cellValue, 0L);
            if (date != 0L) {
                udfInputJSON.put(fieldName, new JSONObject().put("value", date));
            }
        } else if (cellValue != null && field.getFieldType() == FieldType.DATE) {
            Long date = getDate(cellValue, 0L);
            if (date != 0L) {
                udfInputJSON.put(fieldName, new JSONObject().put("value", date));
            }
        } else if (cellValue != null && field.getFieldType() == FieldType.MULTI_SELECT) {
            try {
                udfInputJSON.put(fieldName, new JSONArray(cellValue));
            } catch (Exception e) {
                // invalid JSON value for the field name
            }
        } else if (cellValue != null && field.isSelectable() && field.getFieldType() == FieldType.REFERED_FIELD) {
            try {
                udfInputJSON.put(fieldName, new JSONObject().put( getReferEntityUniqueFieldMap().get(field.getRefEntityName())!=null?getReferEntityUniqueFieldMap().get(field.getRefEntityName()):"name", cellValue));
            } catch (Exception e) {
                // Invalid JSON value for the field name
            }
        } else if (cellValue != null && field.isSelectable() ) {
            try {
                udfInputJSON.put(fieldName, new JSONObject().put( getReferEntityUniqueFieldMap().get(field.getRefEntityName())!=null?getReferEntityUniqueFieldMap().get(field.getRefEntityName()):"name", cellValue));
            } catch (Exception e) {
                // Invalid JSON value for the field name
            }
        } else {
            udfInputJSON.put(fieldName, cellValue);
        }
    }

    /**
     * Resolves the record an input row refers to, in this order: the id mappings for the row's id,
     * then a search on the entity's unique field, then the row's own id if it is a valid existing
     * record. When a record is found outside the mappings, the link is saved with ImportUtil so
     * later rows reuse it. optLong returns 0 when the row has no id, and checkReferenceAndReturnId
     * returns null for ids of 0 or below, so such rows go straight to the search.
     */
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
        Long inputId = inputJSON.optLong("id");
        Long entityId = checkReferenceAndReturnId(inputId,entity.getName(), userId);
        if (entityId == null) {
            // Failures while building the rule or searching are logged at INFO and treated as not
            // found, so resolution continues with the id check below.
            JSONObject criteriaObject = getRuleToSearchEntity(entity, inputJSON);
            try {
                Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
                APIHandler handler = entity.getHandlerInstance();

                if (handler instanceof DefaultEntityHandler) {
                    EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                    if (eob != null) {
                        entityId = eob.getLong("id");
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "exception while getting entity id" + ex);
            }

            // A record created earlier in this same import, as recorded under impHistoryId, is not
            // taken as the row's record even when the number matches.
            if(entityId == null && validateId(inputId,entity.getName(), userId) && !ImportUtil.getInstance().isEntityCreatedByCurrentImport(inputId, entity.getName(), impHistoryId)){
                entityId = inputId;
            }
            if(entityId!=null) {
                // A row without an id gets the resolved id written into it, and that same id is
                // used as the input side of the saved mapping. For a found id 42 the input becomes
                // {"id": 42, ...} and the mapping stores 42 to 42.
                if(inputId == 0L){
                    inputId = entityId;
                    inputJSON.put("id", inputId);
                }
                ImportUtil.getInstance().addReferenceToDB(entityId, inputId, entity.getName(), impHistoryId);
            }
        }
        return entityId;
    }

    /**
     * Resolves the record named by a reference field of the row. user and technician are matched
     * by name through ServiceDeskUtil. Any other entity is tried by mapped id when the reference
     * object has an id, then by a search on its unique field, and finally created when the client
     * allows it. A null result makes preProcessDataBeforeImport drop the reference from the input.
     */
    public Long getRefEntityId(Entity referEntity, JSONObject inputData, Field field, String reqPath) throws Exception {
        JSONObject referEntityJSON = inputData.optJSONObject(field.getName());
        String refFieldName = getReferEntityUniqueFieldMap().get(referEntity.getName()) !=null? getReferEntityUniqueFieldMap().get(referEntity.getName()):"name";
        String value = referEntityJSON.optString(refFieldName).trim();
        if ((referEntity.getName()).equals("user") || (referEntity.getName()).equals("technician")) {
            return ServiceDeskUtil.getInstance().getUserIdForName(value);
        } else {
            Long refEntityId = null;
            if(referEntityJSON.has("id")){
                refEntityId = checkReferenceAndReturnId(referEntityJSON.optLong("id"), referEntity.getName(), userId);
            }
            // The search runs only when no earlier step found an id and either there is no reqPath
            // or the parsed reqPath does not have the referred entity in its navigation.
            if (refEntityId==null && (reqPath == null || ((reqPath!=null) && (EntityLocator.getURIParseResult(reqPath).navigationInfo.isEntityInPath(referEntity.getName()) == false)))) {
                JSONObject criteriaObject = getRuleToSearchReferEntity(referEntity, refFieldName, value, field);
                Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
                try {
                    APIHandler handler = referEntity.getHandlerInstance();
                    if (handler instanceof DefaultEntityHandler) {
                        EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                        if (eob != null) {
                            refEntityId = eob.getLong("id");
                        }
                    }
                }
                catch(Exception ex){
                    LOGGER.log(Level.INFO, "exception while getting ref entity id"+ex);
                    ex.printStackTrace();
                }

            }

            // addReferEntityIfNotExists has to be present in the client input, because
            // JSONObject.getBoolean throws when the key is missing. Entities listed under
            // refer_entity_to_not_create in the import_module configuration are never created here
            // and resolve to null.
            if (refEntityId==null && inputFromClient.getBoolean("addReferEntityIfNotExists")){
                JSONArray refEntityToNotCreate = (JSONArray) ImportUtil.getConfig(inputFromClient.optString("import_module"), "refer_entity_to_not_create");
                if (refEntityToNotCreate!=null) {
                    for (int i = 0; i < refEntityToNotCreate.length(); i++) {
                        if (referEntity.getName().equals(refEntityToNotCreate.getString(i))) {
                            return refEntityId;
                        }
                    }
                }
                return createRefEntityAndGetId(referEntity, field, referEntityJSON, inputData);
            }
            return refEntityId;

        }
    }

    /**
     * Makes sure the value of a selectable UDF exists as an option of that field and returns the
     * option text, not an id, so the UDF keeps the text value. A missing option is created under
     * the field when creation is allowed. The method returns null only when option creation is
     * blocked by refer_entity_to_not_create; exceptions from the search or the creation are logged
     * and the plain value is returned.
     */
    private String searchAndAddUDFOption(Field field, JSONObject inputData) throws Exception{
        Entity optionEntity = Entity.getByName("option");
        JSONObject referEntityJSON = inputData.optJSONObject(field.getName());
        String refFieldName = getReferEntityUniqueFieldMap().get(optionEntity.getName()) !=null? getReferEntityUniqueFieldMap().get(optionEntity.getName()):"name";
        String value = referEntityJSON.optString(refFieldName).trim();

        JSONObject criteriaObject = getRuleToSearchReferEntity(optionEntity, refFieldName, value, field);
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(criteriaObject)).build();
        try {
            APIHandler handler = optionEntity.getHandlerInstance();
            if (handler instanceof DefaultEntityHandler) {
                EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
                if (eob == null && inputFromClient.getBoolean("addReferEntityIfNotExists")){
                    JSONArray refEntityToNotCreate = (JSONArray) ImportUtil.getConfig(inputFromClient.optString("import_module"), "refer_entity_to_not_create");
                    if (refEntityToNotCreate!=null) {
                        for (int i = 0; i < refEntityToNotCreate.length(); i++) {
                            if ("option".equals(refEntityToNotCreate.getString(i))) {
                                return null;
                            }
                        }
                    }
                    // The id returned by the creation is discarded; the caller stores the option
                    // text.
                    createRefEntityAndGetId(optionEntity, field, referEntityJSON, null);
                    return value;
                }
            }
            return value;
        }catch(Exception ex){
            LOGGER.log(Level.INFO, "exception while adding udf option"+ex);
            return value;
        }
    }

    /**
     * Creates a referred record from referEntityJSON through the add API as the import's user and
     * returns its new id. It returns null when the final ADD status is neither 200 nor 201.
     * Options, and entities descending from option, are added under "udf_fields/<field
     * id>/options", so for them field has to be a DynamicField.
     */
    public Long createRefEntityAndGetId(Entity referEntity, Field field, JSONObject referEntityJSON, JSONObject inputData) throws Exception {
        Long refEntityId = null;
        String reqPath = null;
        Entity optionEntity = Entity.getByName("option");
        if(referEntity.getName().equals("option") || referEntity.isDescendantOf(optionEntity) ){
            reqPath = "udf_fields/" + ((DynamicField)field).getId() +"/options";
        }
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(referEntity.getName(), reqPath, referEntityJSON, userId, false, false, true, false, null, false, true);
        APIResult result = new APIResult(apiRequest.er);
        JSONObject response = result.getResultJSON(EntityOperation.ADD);

        if(result.getFinalHttpStatusCode(EntityOperation.ADD) == 200 || result.getFinalHttpStatusCode(EntityOperation.ADD) == 201){
            response.remove("response_status");
            // Once response_status is removed, the first remaining key is taken as the created
            // record, whose id arrives as a string: {"<entity>": {"id": "42"}} yields 42.
            refEntityId = Long.parseLong((String) response.getJSONObject((String) response.keys().next()).get("id"));
        }

        return refEntityId;
    }

    /**
     * Builds the search criteria for a referred record: fieldName IS value, narrowed for options
     * to the selectable field that owns them. An empty value returns null instead of a criteria
     * object.
     */
    public JSONObject getRuleToSearchReferEntity(Entity referEntity, String fieldName, String value, Field field) throws Exception {
        if (value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(fieldName, value, RuleParser.IS);
        if ("user".equals(referEntity.getName())) {
            // User searches are combined with a second criterion: status IS_NOT "RESIGNED".
            RuleParser.combine(search, RuleParser.getCriteriaObject("status", "RESIGNED", RuleParser.IS_NOT), "AND");
        }
        try{
            if (referEntity.getName().equals("option") || referEntity.isDescendantOf(Entity.getByName("option")) ) {
                // The owning field is looked up by name on this.entity, so the option filter
                // depends on setEntity. If the lookup or the cast fails, the rule keeps only the
                // value criterion.
                Long selectableFieldId = ((DynamicField)EntityFields.getFieldByName(this.entity, field.getName())).getId();
                RuleParser.combine(search, RuleParser.getCriteriaObject("field", selectableFieldId, RuleParser.IS), "AND");
            }
        }catch (Exception e){
            // Nothing to be added
        }
        return search;
    }

    /**
     * Picks the field used to find an existing record for the row. That is "name" when it is one
     * of the entity's unique fields; otherwise it is the first unique field whose input value is
     * neither empty nor the text "null". If no unique field qualifies, the method still searches
     * on name whenever the input has a name value. It returns null when the entity has no unique
     * fields or the chosen field is empty.
     */
    public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON) {
        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
        if (uniqueFields.isEmpty()) {
            return null;
        }
        String uniqueFieldName = "name";
        // When name is unique it is chosen even if the row leaves it empty; the other unique
        // fields are then not tried, and the result is null.
        if (!uniqueFields.contains(EntityFields.getFieldByName(entity, uniqueFieldName))) {
            for (Field field : uniqueFields) {
                String tempFieldName = field.getName();
                if (!inputJSON.optString(tempFieldName).isEmpty() && !"null".equals(inputJSON.optString(tempFieldName))) {
                    uniqueFieldName = tempFieldName;
                    break;
                }
            }
        }
        String value = inputJSON.optString(uniqueFieldName);
        if (value.isEmpty()) {
            return null;
        }
        JSONObject search = RuleParser.getCriteriaObject(uniqueFieldName, value, RuleParser.IS);
        return search;
    }

    /**
     * Prepares a row for the API call. Each single-valued reference field holding an object, and
     * each selectable referring UDF, is replaced by {"id": resolved id}, or removed when nothing
     * resolves. Other selectable UDFs are set to their option text, and the option is created when
     * allowed. These replacements change inputData itself. The returned object is a separate copy
     * without id, and on ADD a created_by given as JSON null is replaced by the import user.
     */
    public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, String reqPath, Long entityID) throws Exception {
        Entity entity = Entity.getByName(entityName);
        List<Field> fields = EntityFields.getFields(entity);

        for (Field field : fields) {
            if ((field.getRefEntity() != null && field.isCollection() == false)) {
                String fieldName = field.getName();
                if (!inputData.has(fieldName) || inputData.optJSONObject(fieldName) == null) {
                    continue;
                }
                Long refEntityId = getRefEntityId(field.getRefEntity(), inputData, field, reqPath);
                if (refEntityId != null) {
                    inputData.put(fieldName, new JSONObject().put("id", refEntityId));
                } else {
                    inputData.remove(fieldName);
                }
            }
            else if(field.isUDFFieldHolder()){
                Map<String, Field> dynamicFields= UDFValueHandler.getDynamicFields(field);
                JSONObject udfInputJSON = inputData.optJSONObject(field.getName());
                for (Map.Entry<String, Field> entry : dynamicFields.entrySet()) {
                    String fieldName = entry.getKey();
                    DynamicField dynamicField = (DynamicField) entry.getValue();
                    if (dynamicField.isSelectable() && dynamicField.getFieldType().equals(FieldType.REFERED_FIELD)) {
                        if (!udfInputJSON.has(fieldName) || udfInputJSON.optString(fieldName) == null) {
                            continue;
                        }
                        Long refEntityId = getRefEntityId(dynamicField.getRefEntity(), udfInputJSON, dynamicField, reqPath);
                        if (refEntityId != null) {
                            udfInputJSON.put(fieldName, new JSONObject().put("id", refEntityId));
                        } else {
                            udfInputJSON.remove(fieldName);
                        }
                    }
                    else if (dynamicField.isSelectable() && udfInputJSON.has(fieldName) && udfInputJSON.optString(fieldName) != null){
                        // A null from searchAndAddUDFOption removes the key, because
                        // JSONObject.put with a null value removes the entry.
                        udfInputJSON.put(fieldName, searchAndAddUDFOption(dynamicField, udfInputJSON));
                    }
                }
            }
        }

        // The copy goes through text, so removing id affects only the returned object and
        // inputData keeps its id.
        JSONObject tempInputJSON = new JSONObject(inputData.toString());
        tempInputJSON.remove("id");
        if (operation == EntityOperation.ADD) {
            Field createdByField = EntityFields.getFieldByName(entity, "created_by");
            // Only an explicit null is filled in; a row without a created_by key is left as it is.
            if (createdByField != null && tempInputJSON.has("created_by") && tempInputJSON.isNull("created_by")) {
                tempInputJSON.put("created_by", new JSONObject().put("id", userId));
            }
        }

        return tempInputJSON;
    }


    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        return null;
    }

    /**
     * Grants access when the current user holds any role listed in the module's roles
     * configuration, which has to be a JSON array.
     */
    public Boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception{
        List<Object> rolesList = ((JSONArray) ImportUtil.getConfig(module, "roles")).toList();
        for(Object role : rolesList){
            if(ServiceDeskUtil.getInstance().isUserContainsRole(role.toString())){
                return true;
            }
        }
        return false;
    }

    /**
     * When both role lists are empty the operation is not governed by roles: it is allowed and the
     * dynamic-roles flag is cleared. Otherwise one shared entry is enough, so allowed [A, B] with
     * actual [B] gives true. An empty allowed list with any actual role gives false.
     */
    public Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        ArrayList allowedRoles = getAllowedRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
        ArrayList actualRoles = getActualRolesOrPermissionsForCUD(entityOperation, parentId, entityId, inputData);
        if (allowedRoles.isEmpty() && actualRoles.isEmpty()) {
            setHasDynamicRolesForEntityOperations(false);
            return true;
        }
        for (Object actualRole : actualRoles) {
            if (allowedRoles.contains(actualRole)) {
                return true;
            }
        }
        return false;
    }

    public Boolean getHasDynamicRolesForEntityOperations() {
        return hasDynamicRolesForEntityOperations;
    }

    public void setHasDynamicRolesForEntityOperations(Boolean hasDynamicRolesForEntityOperations) {
        this.hasDynamicRolesForEntityOperations = hasDynamicRolesForEntityOperations;
    }

    /**
     * Creates Results.xls in resultRecordsDir with the success sheet at index 0 and the failure
     * sheet right after it. Any exception, including a failure to create the file, is logged, and
     * the workbook field is returned as it stands, so it can lack sheets or be null.
     */
    public WritableWorkbook createResultsFile(Vector headers, File resultRecordsDir, ArrayList<String> entityList, String successTab, String failedTab) {
        try{
            File resultWorkBook = new File(resultRecordsDir, "Results.xls");
            workbook = Workbook.createWorkbook(resultWorkBook);
            // The success tab returns its own index and the failure tab takes the next one, which
            // keeps the two sheets in that order.
            int lastTabIndex = createSuccessResultsTab(headers, entityList, successTab,0);
            createFailureResultsTab(headers, entityList, failedTab, lastTabIndex+1);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", ex);
        }
        return workbook;
    }

    public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList,String entityName, String module) throws Exception{
        return ImportUtil.getInstance().getEntitiesToImportWith(entityList, entityName, module);
    }

    public String getMappingUrl() {
        return "/import/MapFields.jsp";
    }

    /**
     * Adds a sheet at tabNo whose row 0 holds four headers. insertResults writes its cells in the
     * same column order, so the two have to change together.
     */
    protected int createSuccessResultsTab(Vector headers, ArrayList<String> entityList , String tabName, int tabNo) throws WriteException {
        ArrayList<String> resultHeaders = new ArrayList<>();
        resultHeaders.add("Reference ID");
        resultHeaders.add("Entity ID");
        resultHeaders.add("Entity");
        resultHeaders.add("Operation");
        workbook.createSheet(tabName, tabNo);
        WritableSheet resultsSheet = workbook.getSheet(tabNo);
        for (int i = 0; i < resultHeaders.size(); i++) {
            Label label = new Label(i, 0, StringUtil.getInstance().replaceVulnarableChar(resultHeaders.get(i)));
            resultsSheet.addCell(label);
        }
        return tabNo;
    }


    /**
     * Appends one row below the last used row, reading referenceID, entityID, entity and operation
     * from responseJSON; a missing key writes an empty cell. Each value passes through
     * replaceVulnarableChar, and write errors are logged rather than thrown.
     */
    public void insertResults(Vector headers, Vector rowData, JSONObject responseJSON, WritableSheet resultSheet) {
        try {
            int resultRows = resultSheet.getRows();
            int col=0;
            Label label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("referenceID")));
            resultSheet.addCell(label);
            label = new Label(col++,resultRows,StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("entityID")));
            resultSheet.addCell(label);
            label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("entity")));
            resultSheet.addCell(label);
            label = new Label(col++, resultRows, StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("operation")));
            resultSheet.addCell(label);
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
        }
    }


    /**
     * Column 0 holds the failure reason and each uploaded header moves one column right, so failed
     * rows line up with their original columns.
     */
    protected int createFailureResultsTab(Vector headers, ArrayList<String> entityList , String tabName, int tabNo) throws WriteException {
        workbook.createSheet(tabName, tabNo);
        WritableSheet failedListSheet = workbook.getSheet(tabNo);

        Label label = new Label(0, 0, "Reason For Failure");
        failedListSheet.addCell(label);
        for (int i = 0; i < headers.size(); i++) {
            label = new Label(i+1, 0, StringUtil.getInstance().replaceVulnarableChar(headers.get(i).toString()));
            failedListSheet.addCell(label);
        }
        return tabNo;
    }

    /**
     * Copies the failed row next to its reason, each value one column to the right, matching the
     * failure sheet headers. A null or empty message becomes a generic hint about invalid fields.
     */
    public void insertFailedData(Vector headers, Vector failedRow, String errorMessage, WritableSheet failedSheet) {
        try {
            int failedRows = failedSheet.getRows();
            if (errorMessage == null || (errorMessage != null && "".equals(errorMessage))) {
                errorMessage = "Unknown error, check if any fields (Parent Id/Parent Module/Others) have invalid input";
            }
            Label label = new Label(0, failedRows, StringUtil.getInstance().replaceVulnarableChar(errorMessage));
            failedSheet.addCell(label);
            for (int col = 0; col < failedRow.size(); col++) {
                label = new Label(col+1, failedRows,StringUtil.getInstance().replaceVulnarableChar(failedRow.get(col).toString()));
                failedSheet.addCell(label);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
        }
    }

    /**
     * Turns a date cell into epoch milliseconds. Blank and placeholder values return def, a plain
     * number is taken as milliseconds as it is, and other text is parsed with the date-only
     * format; a parse result of 0 or below also returns def. With def 0, "-" gives 0 and "12345"
     * gives 12345.
     */
    protected long getDate(String dateStr, long def) {
        if (!isValidValue(dateStr)) {
            return def;
        }
        try {
            return Long.parseLong(dateStr);
        } catch (NumberFormatException e) {
            long toRet = DateTime.dateInLong(dateStr, getDateTimeFormat(false));
            if (toRet <= 0) {
                toRet = def;
            }
            return toRet;
        }
    }

    /**
     * Same steps as getDate, but text is parsed with the full date and time format.
     */
    protected long getDateTime(String dateStr, long def) {
        if (!isValidValue(dateStr)) {
            return def;
        }
        try {
            return Long.parseLong(dateStr);
        } catch (NumberFormatException e) {
            long toRet = DateTime.dateInLong(dateStr, getDateTimeFormat(true));
            if (toRet <= 0) {
                toRet = def;
            }
            return toRet;
        }
    }

    /**
     * Uses the client format, or DATEFORMAT when none was set, and for date-only parsing cuts the
     * format before the first "HH": "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd". A format without
     * "HH", such as one using hh, is returned whole.
     */
    protected String getDateTimeFormat(boolean withTime) {
        String toRet = selectedDtFormat != null ? selectedDtFormat : DATEFORMAT;
        if (!withTime && toRet.indexOf("HH") > -1) {
            return toRet.substring(0, toRet.indexOf("HH")).trim();
        }
        return toRet;
    }

    /**
     * Values treated as no input are null, blank, "-", "Not Assigned" and "0", compared exactly,
     * so "0" never reaches date parsing.
     */
    protected boolean isValidValue(String str) {
        return ((str != null) && (!str.trim().equals("")) && (!(str.equals("-"))) && (!(str.equals("Not Assigned"))) && (!(str.equals("0"))));
    }

    /**
     * Translates an id from the sheet to the record it created in an earlier import. Ids of 0 or
     * below return null and the in-memory map answers repeats. Otherwise the ImportIDMappings row
     * for this input id and entity name with the lowest MAPPINGID is read. A created id that still
     * validates and is not trashed is cached and returned, and any exception returns null.
     */
    protected Long checkReferenceAndReturnId(Long refId,String entityName, Long userId){
        if(refId <=0){
            return null;
        }
        HashMap<Long, Long> inputVsCreatedIdMap = getInputVsEntityIdMap(entityName);
        if (inputVsCreatedIdMap.containsKey(refId)) {
            return inputVsCreatedIdMap.get(refId);
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ImportIDMappings"));
            Criteria inputIdCriteria=new Criteria(Column.getColumn("ImportIDMappings", "INPUTID"),refId,Criteria.EQUAL);
            Criteria moduleCriteria=new Criteria(Column.getColumn("ImportIDMappings", "MODULE"),entityName,Criteria.EQUAL);
            sq.setCriteria(inputIdCriteria.and(moduleCriteria));
            sq.addSelectColumn(Column.getColumn("ImportIDMappings", "*"));
            sq.setRange(new Range(0,1));
            sq.addSortColumn(new SortColumn(Column.getColumn("ImportIDMappings", "MAPPINGID"), true));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if(!(dobj.containsTable("ImportIDMappings"))){
                return null;
            }
            Long sdpOdId = (Long) dobj.getFirstValue("ImportIDMappings", "CREATEDID");
            Boolean isEntityIdValid = validateId(sdpOdId, entityName, userId) && validateIdForTrashableEntities(sdpOdId,entityName);
            if(isEntityIdValid) {
                inputVsCreatedIdMap.put(refId, sdpOdId);
                return sdpOdId;
            }
            else{
                // A mapping whose record no longer validates or is trashed is deleted, and the
                // lookup repeats so that the next mapping for the same input id, if any, is tried.
                ImportUtil.getInstance().deleteReferenceFromDB(sdpOdId, entityName);
                return checkReferenceAndReturnId(refId,entityName, userId);
            }
        }
        catch (Exception ex){
            LOGGER.log(Level.INFO, "exception while getting reference data" + ex);
            return null;
        }
    }

    /**
     * Creates and registers the per-entity map on first use, so entries put or removed through the
     * returned map change the shared cache.
     */
    private HashMap<Long,Long> getInputVsEntityIdMap(String entityName) {
        HashMap<Long, Long> inputVsCreatedIdMap = entityInputVsCreatedIdMap.get(entityName);
        if(inputVsCreatedIdMap !=null){
            return inputVsCreatedIdMap;
        }
        else{
            inputVsCreatedIdMap = new HashMap<>();
            entityInputVsCreatedIdMap.put(entityName,inputVsCreatedIdMap);
            return inputVsCreatedIdMap;
        }
    }

    /**
     * Drops both the stored mapping for createdId and the cached input id, so later rows naming
     * inputId no longer resolve to the deleted record.
     */
    public void postDeleteOperations(Long inputId, Long createdId, String entityName) throws Exception {
        ImportUtil.getInstance().deleteReferenceFromDB(createdId, entityName);
        HashMap<Long, Long> inputVsCreatedIdMap = getInputVsEntityIdMap(entityName);
        if(inputVsCreatedIdMap.containsKey(inputId)){
            inputVsCreatedIdMap.remove(inputId);
        }
    }

    /**
     * Checks id by running validateRequest on an UPDATE request with an empty body, the import
     * flag and userId; an SDPAPIException from it means the id is invalid. Ids of 0 or below are
     * invalid. Valid ids are cached per entity, so each one goes through the API once per run.
     */
    private boolean validateId(Long id, String entityName, Long userId) {
        if (id <= 0) {
            return false;
        }
        ArrayList<Long> validIds = entityValidCreatedIdMap.get(entityName);
        try {
            // On the first call for an entity name the list is null, so contains throws and the
            // catch creates and registers the list.
            if (validIds.contains(id)) {
                return true;
            }
        } catch (Exception e) {
            validIds = new ArrayList<>();
            entityValidCreatedIdMap.put(entityName, validIds);
        }
        try {
            Entity entity = Entity.getByName(entityName);
            APIHandler refHandler = entity.getHandlerInstance();
            // When the handler is not an EntityHandler no request is made, and the id is accepted
            // and cached.
            if (refHandler instanceof EntityHandler) {
                InputData inputData = new InputData(new JSONObject(), entity, id);
                APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.UPDATE);
                apiRequest.requestPolicy.isImport = true;
                apiRequest.userId = userId;
                APIRequest.validateRequest(apiRequest);
            }
        } catch (SDPAPIException e) {
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting validating id"+ex);
            return false;
        }
        validIds.add(id);
        entityValidCreatedIdMap.put(entityName, validIds);
        return true;
    }

    /**
     * Asks the entity's handler, which has to be a DefaultEntityHandler, whether the record is in
     * trash; true means it is not.
     */
    protected boolean validateIdForTrashableEntities(Long id,String entityName) throws Exception {
        DefaultEntityHandler handlerInstance = (DefaultEntityHandler)Entity.getByName(entityName).getHandlerInstance();
        return !handlerInstance.isTrashedInstance(id);
    }

    /**
     * The module_display_name configuration value is a resource key, resolved through bnd.
     */
    public String getModuleDisplayName(SDResourceBundle bnd) {
        return bnd.getString(ImportUtil.getConfig(module, "module_display_name").toString());
    }

    /**
     * Returns the importable fields grouped by type, with the mandatory ones removed; those are
     * returned by getMandatoryFields instead.
     */
    @Override
    public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId){
        JSONObject fields = getFields(entityName, parentEntity, parentEntityId);

        JSONObject mandatoryFields = getMandatoryFieldsFromInput(fields, entityName);
        Iterator<String> mandatoryFieldsItr = mandatoryFields.keys();
        while(mandatoryFieldsItr.hasNext()){
            fields.remove(mandatoryFieldsItr.next());
        }

        return getFieldsTypeWise(fields);
    }

    /**
     * Regroups {name: meta} into {type: {name: meta}}, so
     * {"a":{"type":"text"},"b":{"type":"text"}} becomes {"text": {"a": ..., "b": ...}}. Each
     * field's metadata has to include type.
     */
    private JSONObject getFieldsTypeWise(JSONObject fields) {
        JSONObject fieldsTypeWise = new JSONObject();
        for (Iterator<String> fieldKeys = fields.keys(); fieldKeys.hasNext(); ) {
            String fieldName = fieldKeys.next();
            JSONObject field = fields.getJSONObject(fieldName);
            String fieldType = field.getString("type");
            JSONObject jsonObj = null;
            if (fieldsTypeWise.optJSONObject(fieldType) == null) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = fieldsTypeWise.getJSONObject(fieldType);
            }
            jsonObj.put(fieldName, field);
            fieldsTypeWise.put(fieldType, jsonObj);
        }
        return fieldsTypeWise;
    }

    /**
     * Only the upload operation gets a path, "<plural>/upload?for=import". Every other operation,
     * including the metainfo call in getFields, gets an empty path.
     */
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        String reqPath = "";
        if("upload".equals(convenienceOperationName)){
            reqPath = Entity.getByName(entity).getPluralName()+"/upload?for=import";
        }
        return reqPath;
    }

    /**
     * Loads field metadata for import from the entity's metainfo operation, using the user id from
     * ServiceDeskUtil rather than the agent's userId. It flattens group fields so their inner
     * fields sit at the top level, then removes the configured non-importable fields. A
     * non-success result returns null; an exception is logged and whatever fields held at that
     * point is returned.
     */
    protected JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = null;
        try{
            Entity entity = Entity.getByName(entityName);
            String convenienceOperationName = "metainfo";
            String reqPath = getReqPathForConvenienceOperation(entity.getName(),parentEntity,parentEntityId, convenienceOperationName);
            APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null, reqPath, EntityOperation.GET, new JSONObject().put("for", "import"), ServiceDeskUtil.getInstance().getUserId(), convenienceOperationName, null, true, false, true, false , null, false);
            APIResult result = req.result;
            if(result.er.getFinalStatus() == MessageType.SUCCESS){
                fields = result.er.getResultJSON(EntityOperation.GET).getJSONObject(convenienceOperationName).getJSONObject("fields");
                // The keys are copied first because the loop adds and removes keys of the same
                // object; fields lifted out of a group are not visited again in this loop.
                Object[] jsonKeys = fields.keySet().toArray();
                for(Object jsonKey:jsonKeys) {
                    String fieldName = (String) jsonKey;
                    JSONObject field = fields.getJSONObject(fieldName);
                    if("group".equals(field.optString("type"))){
                        for(String key : field.getJSONObject("fields").keySet()){
                            fields.put(key, field.getJSONObject("fields").optJSONObject(key));
                        }
                        fields.remove(fieldName);
                    }
                }

                List<String> nonImportableFields = getNonImportableFieldsList(entityName);
                for(int i=0;i<nonImportableFields.size();i++){
                    String nonImportableField = nonImportableFields.get(i);
                    fields.remove(nonImportableField);
                }
            }
            return fields;
        }catch(SDPAPIException e){
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
        }
        return fields;
    }


    /**
     * With sortByType false the mandatory fields come back flat by name; otherwise they are
     * grouped by type.
     */
    @Override
    public JSONObject getMandatoryFields(String entityName, String parentEntity, Long parentEntityId, Boolean sortByType) {
        JSONObject fields = getFields(entityName, parentEntity, parentEntityId);

        JSONObject mandatoryFields = getMandatoryFieldsFromInput(fields, entityName);
        if(sortByType==false){
            return mandatoryFields;
        }
        else {
            return getFieldsTypeWise(mandatoryFields);
        }
    }

    /**
     * For modules that are not dynamic entities, a mandatory_fields list in the entity
     * configuration decides which fields are mandatory; otherwise the fields flagged mandatory in
     * the metadata are used. Each configured name has to be present in fields, since
     * JSONObject.get throws for a missing key.
     */
    private JSONObject getMandatoryFieldsFromInput(JSONObject fields, String entityName) {
        JSONObject mandatoryFields = new JSONObject();
        JSONArray jArray = null;
        if(!ImportUtil.isDynamicEntity(module)){
            jArray = ImportUtil.getInstance().getEntityConfig(module, entityName).optJSONArray("mandatory_fields");
        }

        if(jArray == null) {
            for (Iterator<String> fieldKeys = fields.keys(); fieldKeys.hasNext(); ) {
                String fieldName = fieldKeys.next();
                JSONObject field = fields.getJSONObject(fieldName);

                if (field.optBoolean("mandatory")) {
                    mandatoryFields.put(fieldName, field);
                }
            }
        }

        else if(jArray!=null){
            for(int i=0;i<jArray.length();i++){
                String fieldName = jArray.getString(i);
                mandatoryFields.put(fieldName,fields.get(fieldName));
            }
        }

        return mandatoryFields;
    }

    /**
     * Reads non_importable_fields from the entity configuration; a missing array yields an empty
     * list.
     */
    public ArrayList<String> getNonImportableFieldsList(String entityName) {
        ArrayList<String> arrList = new ArrayList<String>();
        JSONArray jArray = ImportUtil.getInstance().getEntityConfig(module, entityName).optJSONArray("non_importable_fields");
        if(jArray!=null) {
            for (int i = 0; i < jArray.length(); i++) {
                arrList.add(jArray.getString(i));
            }
        }
        return arrList;
    }

    /**
     * Lists the custom fields of every UDF holder of the entity, grouped by display type, leaving
     * out collection fields and those of type ATTACHMENT or COLOR. A later holder with a field of
     * the same name and type overwrites the earlier one in that group.
     */
    @Override
    public JSONObject getUdfFieldsForImport(String entityName) throws Exception{
        List<Field> udfHolderList = EntityFields.getUDFHolderFields(Entity.getByName(entityName));
        JSONObject udfFieldsTypeWise = new JSONObject();

        for (int i = 0; i < udfHolderList.size(); i++) {
            Field udfHolder = udfHolderList.get(i);
            if (udfHolder != null) {
                Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(udfHolder);
                if (!dynamicFields.isEmpty()) {
                    for (Iterator<String> fieldKeys = dynamicFields.keySet().iterator(); fieldKeys.hasNext(); ) {
                        String fieldName = fieldKeys.next();
                        DynamicField field =  (DynamicField)dynamicFields.get(fieldName);
                        String fieldType = field.getDisplayType();
                        CustomModuleConstants.CustomFieldType fType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                        if( field.isCollection() || fType == CustomModuleConstants.CustomFieldType.ATTACHMENT || fType ==CustomModuleConstants.CustomFieldType.COLOR ){
                            continue;
                        }
                        JSONObject jsonObj = null;
                        if (udfFieldsTypeWise.optJSONObject(fieldType) == null) {
                            jsonObj = new JSONObject();
                        } else {
                            jsonObj = udfFieldsTypeWise.getJSONObject(fieldType);
                        }
                        jsonObj.put(fieldName, field);
                        udfFieldsTypeWise.put(fieldType, jsonObj);
                    }
                }
            }
        }
        return udfFieldsTypeWise;
    }

    /**
     * Allows the wizard only when the module has an upload_to configuration, every license module
     * it names is enabled, and the role check passes; any exception, including a missing
     * upload_to, gives false. The configuration and license checks use the module parameter, while
     * the role check reads the roles of the agent's own module field.
     */
    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        try {
            // fails with an exception when the module has no upload configuration
            ImportUtil.getConfig(module, "upload_to").toString();
            String[] licensesToCheck = ImportUtil.getLicensesToCheck(module);
            for (int i = 0; i < licensesToCheck.length; i++) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled(licensesToCheck[i])) {
                    return false;
                }
            }
            if (!isAuthorizedToViewImportWizard(parentEntity, parentEntityId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
