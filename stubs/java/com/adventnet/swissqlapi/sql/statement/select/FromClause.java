// Stands in for the SwisSQL API's FROM clause (com.adventnet.swissqlapi): its items in order, each a
// FromTable or, for a parenthesised join such as "(a JOIN b ON ...)", a nested FromClause.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;
import java.util.Vector;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;

public class FromClause {

    private final Vector<Object> fromItemList = new Vector<>();

    FromClause(FromItem first, List<Join> joins) throws Exception {
        add(first);
        if (joins != null) {
            for (Join join : joins) {
                add(join.getRightItem());
            }
        }
    }

    private void add(FromItem item) throws Exception {
        if (item instanceof ParenthesedFromItem) {
            ParenthesedFromItem group = (ParenthesedFromItem) item;
            fromItemList.add(new FromClause(group.getFromItem(), group.getJoins()));
        } else if (item instanceof Table) {
            fromItemList.add(new FromTable(((Table) item).getFullyQualifiedName()));
        } else if (item instanceof ParenthesedSelect) {
            fromItemList.add(new FromTable(new SelectQueryStatement(((ParenthesedSelect) item).getSelect())));
        } else {
            // table functions, VALUES lists: neither a table name nor a query
            fromItemList.add(new FromTable(item));
        }
    }

    public Vector<Object> getFromItemList() {
        return fromItemList;
    }
}
