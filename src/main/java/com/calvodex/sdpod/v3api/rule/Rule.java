/*
 * Wraps a parsed criteria expression and is built through Builder;
 * DefaultEntityHandler.searchAndGet turns the expression into a query and returns null when there
 * is none.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A search rule of the v3 API: the expression records must meet.
 */
public class Rule {

    private final RuleParser.Expression expression;

    private Rule(RuleParser.Expression expression) {
        this.expression = expression;
    }

    /** Null for a rule without criteria, which no record meets. */
    public RuleParser.Expression getExpression() {
        return expression;
    }

    public static class Builder {

        private RuleParser.Expression expression;

        public Builder withExpression(RuleParser.Expression expression) {
            this.expression = expression;
            return this;
        }

        /**
         * A builder that was never given an expression builds a rule without criteria.
         */
        public Rule build() {
            return new Rule(expression);
        }
    }
}
