/*
 * Lists the kinds of custom field and how each is stored: every constant bundles a display name, a
 * column-name prefix, an SQL column type and a selectable flag, and getFieldType turns user text
 * into a constant. Several kinds share a prefix and type, for example PICK_LIST, NUMERIC and
 * ATTACHMENT all use UDF_LONG as BIGINT.
 */
package com.calvodex.common.util;

/**
 * Constants of custom fields.
 */
public class CustomModuleConstants {

    /**
     * The types a custom field can have: the name the API uses, the prefix of its column names
     * (numbered UDF_CHAR1, UDF_CHAR2, ...), the column's data type, and whether its value is chosen
     * from options. The admin label of a field is its type's name and its column's number.
     */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "UDF_CHAR", "VARCHAR(250)", false),
        MULTI_LINE("Multi Line", "UDF_TEXT", "TEXT", false),
        /**
         * PICK_LIST is the only kind marked selectable.
         */
        PICK_LIST("Pick List", "UDF_LONG", "BIGINT", true),
        NUMERIC("Numeric", "UDF_LONG", "BIGINT", false),
        DATE_TIME("Date/Time", "UDF_DATE", "BIGINT", false),
        ATTACHMENT("Attachment", "UDF_LONG", "BIGINT", false),
        HTML("HTML", "UDF_TEXT", "TEXT", false),
        COLOR("Color", "UDF_CHAR", "VARCHAR(250)", false);

        private final String name;
        private final String columnName;
        private final String dataType;
        private final boolean selectable;

        CustomFieldType(String name, String columnName, String dataType, boolean selectable) {
            this.name = name;
            this.columnName = columnName;
            this.dataType = dataType;
            this.selectable = selectable;
        }

        /** The type of that name ("Single Line" or SINGLE_LINE, in any case). */
        public static CustomFieldType getFieldType(String name) {
            for (CustomFieldType type : values()) {
                // Either spelling matches in any case: "pick list" matches the display name and
                // "pick_list" the constant name, both giving PICK_LIST.
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Null or unmatched text, such as "Checkbox", ends here rather than returning null.
            throw new IllegalArgumentException("Unknown field type " + name);
        }

        /**
         * Returns only the display name passed first to the constant, for example "Date/Time" for
         * DATE_TIME.
         */
        public String getAdminLabel() {
            return name;
        }

        /** The prefix of the column names of this type. */
        public String getColumnName() {
            return columnName;
        }

        public String getDataType() {
            return dataType;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }
}
