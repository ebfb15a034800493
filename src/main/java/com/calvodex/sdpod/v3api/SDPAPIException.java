/*
 * A checked exception carrying a v3 status code and an optional field name. APIResult maps FAILED
 * to HTTP 500, NOT_FOUND to 404 and every other code to 400, and ExecutionResult repeats the code,
 * message and field in the failure body.
 */
package com.calvodex.sdpod.v3api;

/**
 * A refusal of an API call, with the v3 status code and the field it concerns (null when none).
 */
public class SDPAPIException extends Exception {

    public static final int FAILED = 4000;
    public static final int INVALID_VALUE = 4001;
    public static final int NOT_FOUND = 4007;
    public static final int MANDATORY_MISSING = 4012;

    private final int statusCode;
    private final String field;

    public SDPAPIException(int statusCode, String field, String message) {
        super(message);
        this.statusCode = statusCode;
        this.field = field;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getField() {
        return field;
    }
}
