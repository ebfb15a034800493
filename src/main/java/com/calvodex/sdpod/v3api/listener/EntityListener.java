/*
 * Hooks around each record write: DefaultEntityHandler calls every beforeDBEvent in turn, then
 * writes, then calls every afterDBEvent, all with one event.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * A listener named in an entity's "listeners" metadata. For each record an API call writes,
 * beforeDBEvent runs before the row is written and afterDBEvent after, in the call's transaction;
 * an exception from either refuses the call. Methods annotated with {@link ListenerEvents} run once
 * after a bulk call (see {@link PolicyType}).
 */
public interface EntityListener {

    void beforeDBEvent(EntityEvent entityEvent) throws Exception;

    void afterDBEvent(EntityEvent entityEvent) throws Exception;
}
