/*
 * Immutable bundle read by APIRequest and ExecutionResult: the entity supplies the handler and the
 * response keys, and a non-null id makes validation look the record up.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * What an API call works on: the entity, the record's id (null for a list or a new record) and the
 * input_data sent with it.
 */
public class InputData {

    public final JSONObject input;
    public final Entity entity;
    public final Long id;

    public InputData(JSONObject input, Entity entity, Long id) {
        this.input = input;
        this.entity = entity;
        this.id = id;
    }
}
