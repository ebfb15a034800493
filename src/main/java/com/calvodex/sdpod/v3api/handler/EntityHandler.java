/*
 * Declares the record operations of a table-backed handler: add and update take the JSON input and
 * return the record as saved, delete removes a record by id, and get loads one by id.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * A handler of records kept in tables: adds, updates, deletes and reads one record at a time, running the
 * entity's listeners around each write.
 */
public interface EntityHandler extends APIHandler {

    /** Adds the record the input describes and returns it as saved. */
    EntityBeanObject add(APIRequest request, JSONObject input) throws Exception;

    /** Changes the record's fields the input gives and returns the record as saved. */
    EntityBeanObject update(APIRequest request, Long id, JSONObject input) throws Exception;

    /**
     * Removes the record with the given id; DefaultEntityHandler loads the record first, so a
     * missing id fails with NOT_FOUND.
     */
    void delete(APIRequest request, Long id) throws Exception;

    /** Throws SDPAPIException NOT_FOUND when there is no such record. */
    EntityBeanObject get(Long id) throws Exception;
}
