/*
 * Pairs an event type with a policy; @Target({}) allows it only as an element of ListenerEvents.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One event a bulk-completion method of a listener is called for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ListenerEvent {

    EventType eventType();

    PolicyType policyType();
}
