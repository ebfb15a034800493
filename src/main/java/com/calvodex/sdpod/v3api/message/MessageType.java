/*
 * Only two outcomes exist, so any result that is not SUCCESS is FAILED.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * Outcome of an API call or of one record in it.
 */
public enum MessageType {
    SUCCESS, FAILED
}
