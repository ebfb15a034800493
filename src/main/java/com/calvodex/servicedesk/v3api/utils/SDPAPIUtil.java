/*
 * Runs v3 API calls on entity handlers outside the HTTP layer. invokeAddAPI builds an APIRequest,
 * and invokeAPI checks the handler and operation, validates, and runs every record through
 * runRecords inside one database transaction. Any exception becomes a failure on the request's
 * ExecutionResult, and bulk completion listeners then fire. invokeConvenienceOperation answers
 * metainfo directly, and callers read outcomes through isAPICallSuccessfull or the request's er
 * and result.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ExecutionResult;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.ListenerEvent;
import com.calvodex.sdpod.v3api.listener.ListenerEvents;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {

    /** Logs a file read (download) or written (upload) for a request: who, from where, which file. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String directory, Long userId, String module, String clientIP, boolean isUpload) {
        // One INFO line per transfer; a null user id or client IP shows as "null".
        Logger.getLogger(SDPAPIUtil.class.getName()).info((isUpload ? "File uploaded" : "File downloaded") + " [" + module + "] path=" + requestPath + " file=" + fileName
                + " size=" + fileSize + " dir=" + directory + " user=" + userId + " ip=" + clientIP);
    }

    public static String getClientIP(HttpServletRequest request) {
        // The address of the connection's direct peer; forwarding headers are not read, so behind
        // a proxy this is the proxy's address.
        return request.getRemoteAddr();
    }

    /**
     * Runs an ADD or DELETE call in one transaction: every record, with the entity's listeners, or,
     * at the first refusal, none. After a bulk call the listeners' {@link ListenerEvents} methods for
     * the event run once. The outcome is left in the request's er and result.
     */
    public static APIRequest invokeAPI(APIRequest apiRequest) {
        // er and result are attached before anything can throw, so every return path, failed ones
        // included, leaves a result to read.
        ExecutionResult er = new ExecutionResult(apiRequest);
        apiRequest.er = er;
        apiRequest.result = new APIResult(er);
        EntityOperation operation = apiRequest.getOperation();
        RelationalAPI api = RelationalAPI.getInstance();
        try {
            APIHandler handler = apiRequest.inputData.entity.getHandlerInstance();
            // Only EntityHandler implementations can take records, and only ADD, DELETE and UPDATE
            // pass; anything else fails with INVALID_VALUE before the transaction starts.
            if (!(handler instanceof EntityHandler) || (operation != EntityOperation.ADD && operation != EntityOperation.DELETE && operation != EntityOperation.UPDATE)) {
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, null, operation + " is not supported for " + apiRequest.inputData.entity.getPluralName());
            }
            APIRequest.validateRequest(apiRequest);
            api.beginTransaction();
            try {
                runRecords(apiRequest, (EntityHandler) handler);
                api.commit();
            } catch (Exception e) {
                api.rollback();
                throw e;
            }
        } catch (SDPAPIException e) {
            er.setFailure(e);
        } catch (IllegalArgumentException e) {
            er.setFailure(new SDPAPIException(SDPAPIException.INVALID_VALUE, null, e.getMessage()));
        } catch (Exception e) {
            // Other exceptions are logged in full but reported only with a generic FAILED message,
            // so their details do not reach the caller's result.
            Logger.getLogger(SDPAPIUtil.class.getName()).log(Level.SEVERE, "API call failed", e);
            er.setFailure(new SDPAPIException(SDPAPIException.FAILED, null, "The request could not be completed"));
        }
        // Completion listeners run after the transaction has ended, whatever its outcome, and only
        // for bulk ADD or DELETE; a bulk UPDATE fires none.
        if (apiRequest.isBulkOperation() && (operation == EntityOperation.ADD || operation == EntityOperation.DELETE)) {
            invokeBulkCompletionEvents(apiRequest, operation == EntityOperation.ADD ? EventType.ADD : EventType.DELETE);
        }
        return apiRequest;
    }

    /**
     * Feeds every record to the handler and appends each outcome to er in input order; it throws
     * at the first bad record and leaves the rollback to invokeAPI.
     */
    private static void runRecords(APIRequest apiRequest, EntityHandler handler) throws Exception {
        Entity entity = apiRequest.inputData.entity;
        JSONObject input = apiRequest.inputData.input;
        if (apiRequest.getOperation() == EntityOperation.DELETE) {
            // A bulk delete reads the ids array, so {"ids": [4, 7]} deletes 4 and then 7; a single
            // delete wraps inputData.id in a one-element array so both share the loop.
            JSONArray ids = apiRequest.isBulkOperation() ? input.getJSONArray("ids") : new JSONArray().put(apiRequest.inputData.id);
            for (int i = 0; i < ids.length(); i++) {
                handler.delete(apiRequest, ids.getLong(i));
                // A delete has no record to report, so a null entry keeps one entry per id in er.
                apiRequest.er.addRecord(null);
            }
            return;
        }
        // Bulk input holds an array under the plural name, and single input holds one object under
        // the singular name, wrapped here so both loop the same way.
        String key = apiRequest.isBulkOperation() ? entity.getPluralName() : entity.getName();
        JSONArray records = apiRequest.isBulkOperation() ? input.optJSONArray(key) : new JSONArray().put(input.optJSONObject(key));
        // A missing key, an empty array and an absent single object all count as missing, because
        // isNull(0) is also true when index 0 does not exist or holds null.
        if (records == null || records.isNull(0)) {
            throw new SDPAPIException(SDPAPIException.MANDATORY_MISSING, key, "input_data must hold " + key);
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // A non-object element such as a number fails the whole request, and the records
            // before it are undone by the rollback in invokeAPI.
            if (record == null) {
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, key, "Each of " + key + " must be an object");
            }
            // UPDATE applies every record to the same inputData.id; ADD creates one entity per
            // record.
            apiRequest.er.addRecord(apiRequest.getOperation() == EntityOperation.UPDATE ? handler.update(apiRequest, apiRequest.inputData.id, record) : handler.add(apiRequest, record));
        }
    }

    /**
     * Finds, by reflection over each listener's public methods, those whose ListenerEvents name
     * this event type, and calls each once with an event carrying only the request.
     */
    private static void invokeBulkCompletionEvents(APIRequest apiRequest, EventType type) {
        try {
            for (EntityListener listener : apiRequest.inputData.entity.getListeners()) {
                for (Method method : listener.getClass().getMethods()) {
                    ListenerEvents events = method.getAnnotation(ListenerEvents.class);
                    for (int i = 0; events != null && i < events.value().length; i++) {
                        ListenerEvent event = events.value()[i];
                        if (event.eventType() == type) {
                            method.invoke(listener, new EntityEvent(type, apiRequest, null, null));
                            // Stops at the first matching entry, so a method that lists the same
                            // type twice is called once.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A listener failure is only logged and leaves the request's outcome as it was, but it
            // skips the listeners and methods not yet reached.
            Logger.getLogger(SDPAPIUtil.class.getName()).log(Level.SEVERE, "Bulk completion event failed", e);
        }
    }

    /**
     * Adds one record given by its fields (or, for a bulk call, {"&lt;plural name&gt;": [...]}). A
     * request path "/&lt;parent plural name&gt;/&lt;parent id&gt;/&lt;child&gt;" links the record to
     * that parent through its reference field. The mobile, warning, attachment, portal and internal
     * options do not change an add in this program.
     */
    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject input, Long userId, boolean isBulkOperation, boolean isMobileRequest, boolean isImport,
            boolean ignoreWarnings, Object attachments, boolean isPortalRequest, boolean isInternalCall) throws Exception {
        Entity entity = Entity.getByName(entityName);
        // Copied by a string round trip so the parent references added below never change the
        // caller's input.
        JSONObject record = new JSONObject(input.toString());
        EntityLocator.NavigationInfo navigationInfo = reqPath == null ? null : EntityLocator.getURIParseResult(reqPath).navigationInfo;
        for (Field field : EntityFields.getRefEntityFields(entity)) {
            // A reference field is filled from the path only when it points to the parent's entity
            // and the input left it unset; with parent id 12 it becomes {"id": 12}.
            if (navigationInfo != null && navigationInfo.parentEntity != null && field.getRefEntityName().equals(navigationInfo.parentEntity.getName()) && !record.has(field.getName())) {
                record.put(field.getName(), new JSONObject().put("id", navigationInfo.parentEntityId));
            }
        }
        // A bulk call passes the original input, so the parent links added to the copy reach only
        // a single add.
        JSONObject apiInput = isBulkOperation ? input : new JSONObject().put(entityName, record);
        APIRequest apiRequest = APIRequest.getInstance(new InputData(apiInput, entity, null), userId, isBulkOperation, EntityOperation.ADD);
        apiRequest.requestPolicy.isImport = isImport;
        return invokeAPI(apiRequest);
    }

    /**
     * Runs a convenience operation of an entity; GET "metainfo" answers with the entity's fields
     * ({"metainfo": {"fields": {name: {name, type, mandatory, ref_entity}}}}, the fields of a group
     * under the group's entry). The mobile, attachment and portal options do not change it here.
     */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String reqPath, EntityOperation operation, JSONObject params, Long userId,
            String convenienceOperationName, JSONObject inputData, boolean isInternalCall, boolean isBulkOperation, boolean isImport, boolean isMobileRequest,
            Object attachments, boolean isPortalRequest) throws SDPAPIException {
        Entity entity = Entity.getByName(entityName);
        APIRequest apiRequest = APIRequest.getInstance(new InputData(params, entity, entityId), userId, isBulkOperation, operation);
        apiRequest.requestPolicy.isImport = isImport;
        // Created here because this path does not pass through invokeAPI.
        apiRequest.er = new ExecutionResult(apiRequest);
        apiRequest.result = new APIResult(apiRequest.er);
        // Only GET metainfo is served; anything else throws, so the caller gets the exception
        // instead of a request.
        if (!"metainfo".equals(convenienceOperationName) || operation != EntityOperation.GET) {
            throw new SDPAPIException(SDPAPIException.INVALID_VALUE, null, convenienceOperationName + " is not supported for " + entity.getPluralName());
        }
        JSONObject fields = new JSONObject();
        for (Field field : EntityFields.getFields(entity)) {
            // type is the lower-case name of the field's type; putOpt leaves ref_entity out for a
            // field that references no entity.
            JSONObject fieldInfo = new JSONObject().put("name", field.getName()).put("type", field.getFieldType().name().toLowerCase())
                    .put("mandatory", field.isMandatory()).putOpt("ref_entity", field.getRefEntityName());
            if (field.getGroup() == null) {
                fields.put(field.getName(), fieldInfo);
            } else {
                // The first field of a group creates its entry and later ones join it, so fields a
                // and b of group g end up under fields.g.fields.
                JSONObject group = fields.optJSONObject(field.getGroup());
                if (group == null) {
                    group = new JSONObject().put("name", field.getGroup()).put("type", "group").put("fields", new JSONObject());
                    fields.put(field.getGroup(), group);
                }
                group.getJSONObject("fields").put(field.getName(), fieldInfo);
            }
        }
        apiRequest.er.setOperationResult(convenienceOperationName, new JSONObject().put("fields", fields));
        return apiRequest;
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        // Also false when the request never got an ExecutionResult.
        return apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
    }

    /** The full record of the entity with that id. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
        // The cast throws ClassCastException for an entity whose handler is not an EntityHandler.
        return ((EntityHandler) Entity.getByName(entityName).getHandlerInstance()).get(id);
    }
}
