/*
 * Carries one v3 API call through its life. The factory fixes the input, operation and bulk flag,
 * validateRequest checks the entity's handler and the target record before work starts, and the er
 * and result fields are filled in afterwards. Listeners of the same call share the transientValues
 * map, which lives only as long as this object.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * One call of the v3 API: what it works on, who makes it, and, once run, its results. Listeners
 * keep values for the rest of the call with setTransientValue.
 */
public class APIRequest {

    /**
     * What the call is allowed to see of the record it changes: on DELETE, the record as it was.
     */
    public static class AuthInfo {
        public EntityBeanObject oldBean;
    }

    /**
     * How the call was made: isImport is set for the calls of a data import.
     */
    public static class RequestPolicy {
        public boolean isImport;
    }

    public final InputData inputData;
    /**
     * Left mutable, unlike the operation and bulk flag, so it can be set after creation.
     */
    public Long userId;
    /**
     * Both holders are created empty with the request, so callers fill in their fields rather than
     * replace them.
     */
    public final AuthInfo authInfo = new AuthInfo();
    public final RequestPolicy requestPolicy = new RequestPolicy();
    public ExecutionResult er;
    public APIResult result;

    private final EntityOperation operation;
    private final boolean bulkOperation;
    /**
     * One plain HashMap per request: a key set twice keeps its last value, and an unknown key
     * reads as null.
     */
    private final Map<String, Object> transientValues = new HashMap<>();

    private APIRequest(InputData inputData, Long userId, boolean bulkOperation, EntityOperation operation) {
        this.inputData = inputData;
        this.userId = userId;
        this.bulkOperation = bulkOperation;
        this.operation = operation;
    }

    public static APIRequest getInstance(InputData inputData, Long userId, boolean bulkOperation, EntityOperation operation) {
        return new APIRequest(inputData, userId, bulkOperation, operation);
    }

    public EntityOperation getOperation() {
        return operation;
    }

    /**
     * Refuses a call that the entity's handler cannot serve and a call on a record that does not
     * exist (NOT_FOUND).
     */
    public static void validateRequest(APIRequest apiRequest) throws SDPAPIException {
        try {
            // An exception while creating the handler, such as a bad handler class in the
            // metadata, lands in the generic catch below.
            APIHandler handler = apiRequest.inputData.entity.getHandlerInstance();
            if (!(handler instanceof EntityHandler)) {
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, null, apiRequest.getOperation() + " is not supported for " + apiRequest.inputData.entity.getPluralName());
            }
            // Only a call that names a record looks it up; a list call or an add has a null id and
            // skips this. Any SDPAPIException the lookup throws reaches the caller unchanged.
            if (apiRequest.inputData.id != null) {
                ((EntityHandler) handler).get(apiRequest.inputData.id);
            }
        } catch (SDPAPIException e) {
            // Rethrown as it is, so that a specific code such as NOT_FOUND keeps its meaning
            // instead of becoming FAILED.
            throw e;
        } catch (Exception e) {
            // Every other failure becomes FAILED, which APIResult reports as HTTP 500.
            throw new SDPAPIException(SDPAPIException.FAILED, null, "The request could not be validated: " + e.getMessage());
        }
    }

    /** True when the call adds or deletes a list of records. */
    public boolean isBulkOperation() {
        return bulkOperation;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }
}
