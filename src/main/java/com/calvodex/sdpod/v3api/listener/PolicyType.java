/*
 * A single policy, so ALL is the only value a ListenerEvent can name.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * When a {@link ListenerEvent} method runs after a bulk call. ALL: after every bulk call of its
 * event type, whatever the outcome; the method reads the outcome from the request.
 */
public enum PolicyType {
    ALL
}
