/*
 * Runtime retention lets the annotated methods be found by reflection; each ListenerEvent entry
 * names one event and its policy, so one method can serve several events.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a listener, taking an {@link EntityEvent}, that runs once when a bulk call
 * of one of the given events completes. Its event carries the request and no bean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ListenerEvents {

    ListenerEvent[] value();
}
