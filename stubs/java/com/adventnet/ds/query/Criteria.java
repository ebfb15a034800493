/*
 * Stand-in for the maker's query API (com.adventnet.ds.query), which no registry serves:
 * a condition on a column, combined with and/or. It becomes a parameterised SQL WHERE clause and
 * is matched in memory against the rows of a DataObject.
 * Comparators: 0 equal, 8 in (the value is an array or a collection), 10 starts with.
 * The case flag false compares the text of both sides without regard to case.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria {

    public static final int EQUAL = 0;
    public static final int IN = 8;
    public static final int STARTS_WITH = 10;

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (comparator != EQUAL && comparator != IN && comparator != STARTS_WITH) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /** Appends this condition to the SQL text and its values, in order, to params. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = caseSensitive ? column.toSQL() : "LOWER(CAST(" + column.toSQL() + " AS VARCHAR))";
        String mark = caseSensitive ? "?" : "LOWER(?)";
        if (comparator == IN) {
            List<Object> values = values();
            if (values.isEmpty()) {
                return "1=0";
            }
            List<String> marks = new ArrayList<>();
            for (Object v : values) {
                params.add(caseSensitive ? v : String.valueOf(v));
                marks.add(mark);
            }
            return col + " IN (" + String.join(",", marks) + ")";
        }
        if (value == null) {
            return column.toSQL() + " IS NULL";
        }
        if (comparator == STARTS_WITH) {
            params.add(String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            return (caseSensitive ? "CAST(" + column.toSQL() + " AS VARCHAR)" : col) + " LIKE " + mark;
        }
        params.add(caseSensitive ? value : String.valueOf(value));
        return col + " = " + mark;
    }

    /** True when the row, of this criteria's table, meets the condition. */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        if (!row.getTableName().equalsIgnoreCase(column.getTableAlias())) {
            return false;
        }
        Object actual = row.get(column.getColumnName());
        if (comparator == IN) {
            for (Object v : values()) {
                if (same(actual, v)) {
                    return true;
                }
            }
            return false;
        }
        if (value == null || actual == null) {
            return value == actual;
        }
        if (comparator == STARTS_WITH) {
            String a = String.valueOf(actual);
            String v = String.valueOf(value);
            return caseSensitive ? a.startsWith(v) : a.toLowerCase().startsWith(v.toLowerCase());
        }
        return same(actual, value);
    }

    private boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        String a = String.valueOf(actual);
        String e = String.valueOf(expected);
        return caseSensitive ? a.equals(e) : a.equalsIgnoreCase(e);
    }

    private List<Object> values() {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }
}
