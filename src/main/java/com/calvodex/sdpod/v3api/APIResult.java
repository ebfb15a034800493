/*
 * Wraps an ExecutionResult and turns it into the HTTP reply: the body comes from the result, and
 * the status depends on whether the result holds a failure and, if so, its code.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The answer of an API call as the client gets it: its body and HTTP status.
 */
public class APIResult {

    public final ExecutionResult er;

    public APIResult(ExecutionResult er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    /** 201 for records added, 200 for other successes, 404 for a record not found, 400 for a refusal, 500 for a failure of the server. */
    public int getFinalHttpStatusCode(EntityOperation operation) {
        SDPAPIException failure = er.getFailure();
        if (failure == null) {
            return operation == EntityOperation.ADD ? 201 : 200;
        }
        if (failure.getStatusCode() == SDPAPIException.NOT_FOUND) {
            return 404;
        }
        // Example: INVALID_VALUE (4001) and MANDATORY_MISSING (4012) both fall through to 400;
        // only FAILED (4000) gives 500.
        return failure.getStatusCode() == SDPAPIException.FAILED ? 500 : 400;
    }
}
