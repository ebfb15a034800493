// Stands in for the SwisSQL API's parsed SELECT statement (com.adventnet.swissqlapi): the SQL text is
// parsed with JSqlParser and the statement keeps its FROM clause.
package com.adventnet.swissqlapi.sql.statement.select;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;

public class SelectQueryStatement {

    private FromClause fromClause;

    public SelectQueryStatement(String sql) throws Exception {
        this(CCJSqlParserUtil.parse(sql));
    }

    SelectQueryStatement(Statement statement) throws Exception {
        while (statement instanceof ParenthesedSelect) {
            statement = ((ParenthesedSelect) statement).getSelect();
        }
        if (!(statement instanceof PlainSelect)) {
            throw new Exception("Only a plain SELECT is supported: " + statement);
        }
        PlainSelect select = (PlainSelect) statement;
        if (select.getFromItem() != null) {
            fromClause = new FromClause(select.getFromItem(), select.getJoins());
        }
    }

    /** Null when the SELECT has no FROM clause. */
    public FromClause getFromClause() {
        return fromClause;
    }
}
