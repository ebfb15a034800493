/*
 * Stores, reads and searches an entity's records, one table row each, using the field list from
 * EntityFields. Every write follows the same order: toBean checks and converts the JSON input,
 * each listener's beforeDBEvent sees the record, the row is written, UDFValueHandler writes the
 * custom-field values under the record's id, and each afterDBEvent runs. Reads go through
 * findBean, which turns the first matching row back into a bean and loads each reference from the
 * referenced entity's handler. update and delete start from get, so a missing id fails with
 * NOT_FOUND before any listener runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an entity's records in its table, one row a record, its fields in the columns the entity
 * metadata names. References are given as {"id": ..} or {"name": ..} and read back as partial
 * records holding the id and name.
 */
public class DefaultEntityHandler implements EntityHandler {

    /**
     * The metadata every method reads for table, column and field names; subclasses build their
     * own criteria from it.
     */
    protected final Entity entity;

    public DefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    @Override
    public EntityBeanObject add(APIRequest request, JSONObject input) throws Exception {
        // toBean throws on bad input before any listener or database call, so a refused add writes
        // nothing.
        EntityBeanObject bean = toBean(input);
        EntityEvent event = new EntityEvent(EventType.ADD, request, bean, null);
        for (EntityListener listener : entity.getListeners()) {
            listener.beforeDBEvent(event);
        }
        Field idField = entity.getIdentifierField();
        // The id is taken from the sequence after the before-listeners run, so they see the bean
        // without an id, while afterDBEvent, holding the same bean, sees it.
        Long id = DataAccessUtil.getInstance().generateId(entity.getTableName(), idField.getColumnName());
        // Kept as text, the same form in which findBean returns the identifier.
        bean.put("id", String.valueOf(id));
        Row row = new Row(entity.getTableName());
        for (Field field : EntityFields.getFields(entity)) {
            // Fields without a column and fields left null are left out of the row.
            if (field.getColumnName() != null && !bean.isNull(field.getName())) {
                row.set(field.getColumnName(), toColumnValue(field, bean.get(field.getName())));
            }
        }
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        ResourcesUtil.getInstance().update(dataObject);
        // Runs after the row exists because custom-field rows are keyed by this id; it reads the
        // raw input, since toBean skips the UDF holders.
        UDFValueHandler.saveValues(entity, id, input);
        for (EntityListener listener : entity.getListeners()) {
            listener.afterDBEvent(event);
        }
        return bean;
    }

    @Override
    public void delete(APIRequest request, Long id) throws Exception {
        // get throws NOT_FOUND for a missing id before any listener runs.
        EntityBeanObject oldBean = get(id);
        request.authInfo.oldBean = oldBean;
        // A DELETE event has no new bean; listeners read the record from the old bean.
        EntityEvent event = new EntityEvent(EventType.DELETE, request, null, oldBean);
        for (EntityListener listener : entity.getListeners()) {
            listener.beforeDBEvent(event);
        }
        Field idField = entity.getIdentifierField();
        DataAccessUtil.getInstance().delete(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, Criteria.EQUAL));
        for (EntityListener listener : entity.getListeners()) {
            listener.afterDBEvent(event);
        }
    }

    /**
     * Changes the fields the input gives; the record's other fields keep their values and the
     * whole record is checked again as on add.
     */
    @Override
    public EntityBeanObject update(APIRequest request, Long id, JSONObject input) throws Exception {
        // Loading the current record gives NOT_FOUND for a missing id and the base that the input
        // is merged onto.
        EntityBeanObject oldBean = get(id);
        Field idField = entity.getIdentifierField();
        JSONObject merged = new JSONObject();
        for (String name : oldBean.keySet()) {
            // The identifier is left out because toBean refuses it; null values are left out
            // because an absent field and a null one both end up null.
            if (!name.equals(idField.getName()) && !oldBean.isNull(name)) {
                merged.put(name, oldBean.get(name));
            }
        }
        // Input values replace old ones by name, so {"subject": null} clears that field while
        // fields the input does not name keep their old values.
        for (String name : input.keySet()) {
            merged.put(name, input.get(name));
        }
        // The merged record goes through toBean again, so old values are converted like input: a
        // kept reference, held as a partial {id, name}, is looked up again by its id, and a
        // mandatory field the input sets to null fails.
        EntityBeanObject bean = toBean(merged);
        bean.put("id", String.valueOf(id));
        EntityEvent event = new EntityEvent(EventType.UPDATE, request, bean, oldBean);
        for (EntityListener listener : entity.getListeners()) {
            listener.beforeDBEvent(event);
        }
        UpdateQueryImpl update = new UpdateQueryImpl(entity.getTableName());
        for (Field field : EntityFields.getFields(entity)) {
            // Every column field except the identifier is written, null where the bean is null,
            // which is why the merge above must carry the untouched values too.
            if (field.getColumnName() != null && !field.isIdentifier()) {
                update.setUpdateColumn(field.getColumnName(), bean.isNull(field.getName()) ? null : toColumnValue(field, bean.get(field.getName())));
            }
        }
        update.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, Criteria.EQUAL));
        ResourcesUtil.getInstance().update(update);
        // Only the custom-field values named in this input are written; the merge above covers
        // table columns only.
        UDFValueHandler.saveValues(entity, id, input);
        for (EntityListener listener : entity.getListeners()) {
            listener.afterDBEvent(event);
        }
        return bean;
    }

    /** The first record that meets the rule, or null (also for a rule without criteria). */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception {
        return rule.getExpression() == null ? null : findBean(toCriteria(rule.getExpression()));
    }

    /** Only the IS condition on fields kept in the entity's table (not its custom fields) can be searched. */
    private Criteria toCriteria(RuleParser.Expression expression) throws SDPAPIException {
        Field field = EntityFields.getFieldByName(entity, expression.field);
        // Unknown fields, custom fields, fields with no column and any condition other than IS are
        // all refused with INVALID_VALUE naming the field.
        if (field == null || field instanceof DynamicField || field.getColumnName() == null || expression.condition != RuleParser.IS) {
            throw new SDPAPIException(SDPAPIException.INVALID_VALUE, expression.field, "Cannot search " + entity.getPluralName() + " by " + expression.field);
        }
        boolean isText = field.getFieldType() == FieldType.STRING;
        // Text fields take the value as a string; other fields parse it as a long, so "42" or 42
        // becomes 42L and a non-numeric value throws NumberFormatException.
        Object value = isText ? String.valueOf(expression.value) : Long.valueOf(String.valueOf(expression.value));
        // The last argument is false for text, in line with IS comparing text without regard to
        // case, and true for numbers.
        Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), field.getColumnName()), value, Criteria.EQUAL, !isText);
        // Children are joined left to right, each converted with its own children first, so a IS 1
        // followed by AND b IS 2 and OR c IS 3 becomes (a AND b) OR c.
        for (RuleParser.Expression child : expression.children) {
            criteria = "AND".equals(child.logicalOperator) ? criteria.and(toCriteria(child)) : criteria.or(toCriteria(child));
        }
        return criteria;
    }

    /** True when the entity keeps a "trashed" flag and the record's is set. */
    public boolean isTrashedInstance(Long id) throws Exception {
        // The && short-circuits: without a trashed field the record is not loaded and a missing id
        // gives false; with the field, a missing id throws NOT_FOUND and a null flag reads as
        // false.
        return EntityFields.getFieldByName(entity, "trashed") != null && get(id).optBoolean("trashed");
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        Field idField = entity.getIdentifierField();
        EntityBeanObject bean = findBean(new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, Criteria.EQUAL));
        if (bean == null) {
            throw new SDPAPIException(SDPAPIException.NOT_FOUND, null, "No " + entity.getName() + " with id " + id);
        }
        return bean;
    }

    /** The first record whose row meets the criteria, or null. */
    protected EntityBeanObject findBean(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        // Selects every column so that any field's column can be read from the row.
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        query.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        // When no row matches, the DataObject has no such table, which is read as no match.
        if (!dataObject.containsTable(entity.getTableName())) {
            return null;
        }
        // Only the first row is used when several match; the query sets no order, so which row
        // that is is not fixed.
        Row row = dataObject.getFirstRow(entity.getTableName());
        EntityBeanObject bean = new EntityBeanObject();
        for (Field field : EntityFields.getFields(entity)) {
            // Fields without a column are left out of the bean; a null column is kept as
            // JSONObject.NULL, so the key is present and isNull is true.
            if (field.getColumnName() != null) {
                Object value = row.get(field.getColumnName());
                bean.put(field.getName(), value == null ? JSONObject.NULL : toBeanValue(field, value));
            }
        }
        return bean;
    }

    private Object toBeanValue(Field field, Object value) throws Exception {
        // The identifier is returned as text whatever the column holds, matching the id that add
        // puts in.
        if (field.isIdentifier()) {
            return String.valueOf(value);
        }
        switch (field.getFieldType()) {
            case REFERED_FIELD:
                // A reference loads the referenced record through its entity's handler, one query
                // per reference, and throws NOT_FOUND if that row is gone; only its id and name
                // are kept.
                return toPartial(((EntityHandler) field.getRefEntity().getHandlerInstance()).get(((Number) value).longValue()));
            case ENTITY_NAME:
                // The column holds only the entity name, which is returned as a partial {"name":
                // ..}.
                return new EntityBeanObject(true).put("name", value);
            case JSON:
                // JSON columns hold text, which is parsed back into an object.
                return new JSONObject((String) value);
            default:
                return value;
        }
    }

    private Object toColumnValue(Field field, Object value) {
        switch (field.getFieldType()) {
            case REFERED_FIELD:
                // Reverses toBeanValue: a reference is stored as the referenced id, an entity name
                // as its text and a JSON value as its serialized form; other values are stored as
                // toInputValue converted them.
                return ((EntityBeanObject) value).getId();
            case ENTITY_NAME:
                return ((JSONObject) value).getString("name");
            case JSON:
                return value.toString();
            default:
                return value;
        }
    }

    private static EntityBeanObject toPartial(EntityBeanObject bean) {
        EntityBeanObject partial = new EntityBeanObject(true);
        partial.put("id", bean.get("id"));
        // opt gives null when the referenced record has no name.
        partial.put("name", bean.opt("name"));
        return partial;
    }

    /** The record the input describes, refusing fields the entity has not, values of the wrong kind and missing mandatory fields. */
    private EntityBeanObject toBean(JSONObject input) throws Exception {
        EntityBeanObject bean = new EntityBeanObject();
        for (String name : input.keySet()) {
            Field field = EntityFields.getFieldByName(entity, name);
            // custom-field values are written by UDFValueHandler
            if (field != null && field.isUDFFieldHolder()) {
                continue;
            }
            // The identifier, custom fields and fields with no column cannot be given directly, so
            // each is reported as unknown.
            if (field == null || field instanceof DynamicField || field.isIdentifier() || field.getColumnName() == null) {
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Unknown field " + name);
            }
            // An explicit null is kept so that update clears the column; the mandatory check below
            // still refuses it for mandatory fields.
            if (input.isNull(name)) {
                bean.put(name, JSONObject.NULL);
                continue;
            }
            try {
                bean.put(name, toInputValue(field, input));
            } catch (JSONException e) {
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Invalid value for " + name);
            }
        }
        // Checked over all fields after conversion, so a mandatory field counts as missing whether
        // it is absent from the input or given as null.
        for (Field field : EntityFields.getFields(entity)) {
            if (field.isMandatory() && bean.isNull(field.getName())) {
                throw new SDPAPIException(SDPAPIException.MANDATORY_MISSING, field.getName(), "Mandatory field " + field.getName() + " is missing");
            }
        }
        return bean;
    }

    private Object toInputValue(Field field, JSONObject input) throws Exception {
        String name = field.getName();
        switch (field.getFieldType()) {
            case STRING:
                return input.getString(name);
            case LONG:
                return input.getLong(name);
            case DATETIME:
            case DATE:
                // A date comes as a number or as {"value": n}; both forms give n.
                return input.optJSONObject(name) != null ? input.getJSONObject(name).getLong("value") : input.getLong(name);
            case BOOLEAN:
                return input.getBoolean(name);
            case JSON:
                return input.getJSONObject(name);
            case ENTITY_NAME:
                // The name may be plain text or {"name": ..} and must name a known entity,
                // otherwise INVALID_VALUE is thrown.
                String entityName = input.optJSONObject(name) != null ? input.getJSONObject(name).optString("name") : input.getString(name);
                if (Entity.getByName(entityName) == null) {
                    throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Invalid value for " + name);
                }
                return new EntityBeanObject(true).put("name", entityName);
            case REFERED_FIELD:
                // The referenced record must exist, and it is kept as its partial {id, name}.
                return toPartial(resolveReference(field, input));
            default:
                // Field types not listed here cannot be given as input.
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Unknown field " + name);
        }
    }

    /** The referenced record named by its id or its name. */
    private EntityBeanObject resolveReference(Field field, JSONObject input) throws Exception {
        String name = field.getName();
        // Plain text is taken as a name, so "Network" is read as {"name": "Network"}.
        JSONObject ref = input.optJSONObject(name) != null ? input.getJSONObject(name) : new JSONObject().put("name", input.getString(name));
        Entity refEntity = field.getRefEntity();
        EntityBeanObject refBean = null;
        // An id wins when both keys are given; the referenced entity's handler must be a
        // DefaultEntityHandler, because findBean is called on it.
        if (ref.has("id")) {
            Field refId = refEntity.getIdentifierField();
            refBean = ((DefaultEntityHandler) refEntity.getHandlerInstance()).findBean(new Criteria(Column.getColumn(refEntity.getTableName(), refId.getColumnName()), ref.getLong("id"), Criteria.EQUAL));
        } else if (ref.has("name") && EntityFields.getFieldByName(refEntity, "name") != null) {
            Field refName = EntityFields.getFieldByName(refEntity, "name");
            // A lookup by name needs the referenced entity to have a name field, and the name is
            // matched as text.
            refBean = ((DefaultEntityHandler) refEntity.getHandlerInstance()).findBean(new Criteria(Column.getColumn(refEntity.getTableName(), refName.getColumnName()), ref.getString("name"), Criteria.EQUAL, false));
        }
        // A reference with neither key, or one that matches no record, gives INVALID_VALUE.
        if (refBean == null) {
            throw new SDPAPIException(SDPAPIException.INVALID_VALUE, name, "Invalid value for " + name);
        }
        return refBean;
    }
}
