/*
 * Field.getFieldType maps the metadata "type" to these constants by upper-casing it, so renaming a
 * constant breaks every metadata entry that uses the old name.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * How a field's value is held, named by "type" in the entity metadata. REFERED_FIELD holds the id
 * of a record of another entity, ENTITY_NAME the name of an entity, JSON a JSON object kept as
 * text, and UDF_HOLDER groups the custom fields of a module. DATE is a day held as the millis of
 * its start, and MULTI_SELECT a list of option texts.
 */
public enum FieldType {
    STRING, LONG, BOOLEAN, DATETIME, JSON, REFERED_FIELD, ENTITY_NAME, UDF_HOLDER, DATE, MULTI_SELECT
}
