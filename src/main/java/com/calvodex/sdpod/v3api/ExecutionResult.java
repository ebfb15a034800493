/*
 * Gathers what one call did and renders the v3 response body from it. Handlers call addRecord for
 * each finished record and setFailure on a refusal, and getResultJSON then builds either a failure
 * body or a success body. A single call gets one status; a bulk call gets one status per record
 * done. The request it holds supplies the operation, the bulk flag and the entity names used as
 * keys.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of running an API call: the records it wrote, or the refusal that stopped it. A call
 * is all or nothing, so one refusal makes the whole call fail.
 */
public class ExecutionResult {

    public static final int SUCCESS_CODE = 2000;

    private final APIRequest request;
    private final JSONArray records = new JSONArray();
    private SDPAPIException failure;
    /**
     * Counts every addRecord call, deletes included, even though a delete adds no record, so a
     * bulk delete still gets one status per record.
     */
    private int done;
    private String operationName;
    private JSONObject operationResult;

    public ExecutionResult(APIRequest request) {
        this.request = request;
    }

    /** Records one done record; bean is null for a delete. */
    public void addRecord(JSONObject bean) {
        done++;
        if (bean != null) {
            records.put(bean);
        }
    }

    /** Records the answer of a convenience operation (such as metainfo), given under its name. */
    public void setOperationResult(String operationName, JSONObject operationResult) {
        this.operationName = operationName;
        this.operationResult = operationResult;
    }

    public void setFailure(SDPAPIException failure) {
        this.failure = failure;
    }

    public SDPAPIException getFailure() {
        return failure;
    }

    public MessageType getFinalStatus() {
        return failure == null ? MessageType.SUCCESS : MessageType.FAILED;
    }

    /** The response body of a refused call. */
    public static JSONObject getFailureJSON(SDPAPIException failure) {
        // The message carries the refusal's own code, for example 4012 for a missing mandatory
        // field, and has a "field" key only when a field is named.
        JSONObject message = new JSONObject().put("status_code", failure.getStatusCode()).put("type", "failed").put("message", failure.getMessage());
        if (failure.getField() != null) {
            message.put("field", failure.getField());
        }
        // The outer status code is always FAILED (4000), whatever the inner code is.
        JSONObject status = new JSONObject().put("status_code", SDPAPIException.FAILED).put("status", "failed").put("messages", new JSONArray().put(message));
        return new JSONObject().put("response_status", status);
    }

    /** The response body of the call, or null when the call was not of that operation. */
    public JSONObject getResultJSON(EntityOperation operation) {
        // A body asked for under another operation than the request's gives null.
        if (operation != request.getOperation()) {
            return null;
        }
        JSONObject result = new JSONObject();
        // A recorded failure wins over any records already added, which keeps the call all or
        // nothing.
        if (failure != null) {
            return getFailureJSON(failure);
        }
        JSONObject success = new JSONObject().put("status_code", SUCCESS_CODE).put("status", "success");
        if (!request.isBulkOperation()) {
            result.put("response_status", success);
            // A single call shows only its first record, under the entity's singular name.
            if (!records.isEmpty()) {
                result.put(request.inputData.entity.getName(), records.get(0));
            }
            if (operationName != null) {
                result.put(operationName, operationResult);
            }
            return result;
        }
        JSONArray statuses = new JSONArray();
        // Example: a bulk delete of three records has done = 3 and no records, so it gets three
        // success statuses and no plural-name key.
        for (int i = 0; i < done; i++) {
            statuses.put(success);
        }
        result.put("response_status", statuses);
        if (!records.isEmpty()) {
            result.put(request.inputData.entity.getPluralName(), records);
        }
        return result;
    }
}
