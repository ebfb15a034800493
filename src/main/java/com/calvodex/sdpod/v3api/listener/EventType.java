/*
 * The kinds of record change; DefaultEntityHandler raises ADD, UPDATE and DELETE.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to a record. MARKED_AS_DELETED is a record moved to trash rather than deleted.
 */
public enum EventType {
    ADD, UPDATE, DELETE, MARKED_AS_DELETED
}
