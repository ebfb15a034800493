package com.calvodex.servicedesk.additionalfields;

import java.util.List;

/**
 * Constants of additional (custom) fields.
 */
public class AdditionalFieldConstants {

    /** The option table's columns that hold the additional attributes of a pick list's options, in the order they are given out. */
    public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = List.of("ADDITIONAL_ATTR1", "ADDITIONAL_ATTR2", "ADDITIONAL_ATTR3");
}
