/*
 * Builds and parses search criteria. getCriteriaObject and combine assemble the JSON form, and
 * fromJSONObject turns it into a tree of Expression nodes with unmodifiable child lists, which
 * DefaultEntityHandler converts into query criteria. Each child keeps its own operator, which
 * joins it to what came before it.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search rules of the v3 API. A criteria object is {"field": .., "condition": .., "value": ..}, and
 * the criteria combined with it are kept under "children", each with its "logical_operator".
 */
public class RuleParser {

    /** The field's value equals the given value (text without regard to case). */
    public static final int IS = 0;
    /** The field's value differs from the given value. */
    public static final int IS_NOT = 1;

    /**
     * One criterion of a rule with the criteria combined with it.
     */
    public static class Expression {
        public final String field;
        public final int condition;
        public final Object value;
        public final String logicalOperator;
        public final List<Expression> children;

        Expression(String field, int condition, Object value, String logicalOperator, List<Expression> children) {
            this.field = field;
            this.condition = condition;
            this.value = value;
            this.logicalOperator = logicalOperator;
            this.children = Collections.unmodifiableList(children);
        }
    }

    public static JSONObject getCriteriaObject(String field, Object value, int condition) {
        return new JSONObject().put("field", field).put("condition", condition).put("value", value);
    }

    /** Combines the other criteria with the criteria, in place. */
    public static void combine(JSONObject criteria, JSONObject other, String logicalOperator) {
        // The operator is stored on the other object itself, and append creates the children array
        // on first use and adds to it afterwards, so two combines give children [b, c].
        other.put("logical_operator", logicalOperator);
        criteria.append("children", other);
    }

    /** The expression of the criteria object, or null when there are no criteria. */
    public static Expression fromJSONObject(JSONObject criteria) {
        return criteria == null ? null : parse(criteria, null);
    }

    private static Expression parse(JSONObject criteria, String logicalOperator) {
        List<Expression> children = new ArrayList<>();
        JSONArray childArray = criteria.optJSONArray("children");
        // A criteria object without a children array gives a node with no children.
        for (int i = 0; childArray != null && i < childArray.length(); i++) {
            JSONObject child = childArray.getJSONObject(i);
            // getString throws JSONException for a child without logical_operator; only AND or OR
            // in any case is accepted, and it is kept upper-cased, so "and" is stored as the "AND"
            // that toCriteria compares against.
            String operator = child.getString("logical_operator");
            if (!"AND".equalsIgnoreCase(operator) && !"OR".equalsIgnoreCase(operator)) {
                throw new IllegalArgumentException("Unknown logical operator " + operator);
            }
            children.add(parse(child, operator.toUpperCase()));
        }
        // The root gets a null operator; getString, getInt and get throw JSONException when field,
        // condition or value is missing, so a JSONObject.NULL value passes but an absent one does
        // not.
        return new Expression(criteria.getString("field"), criteria.getInt("condition"), criteria.get("value"), logicalOperator, children);
    }
}
