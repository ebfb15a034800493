/*
 * Lists the four operations; a request carries one, and results compare against it.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API on an entity.
 */
public enum EntityOperation {
    ADD, UPDATE, DELETE, GET
}
