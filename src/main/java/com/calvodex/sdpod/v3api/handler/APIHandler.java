package com.calvodex.sdpod.v3api.handler;

/**
 * What serves an entity's API calls, as named by "handler" in the entity metadata. Its class has a
 * public constructor taking the Entity.
 */
public interface APIHandler {
}
