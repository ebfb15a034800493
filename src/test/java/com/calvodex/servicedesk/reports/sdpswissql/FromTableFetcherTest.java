/*
 * Checks that FromTableFetcher collects every table named under FROM, including tables joined
 * directly, tables inside a joined subquery and a nested parenthesised join. The collection is
 * cleared through a static method before and after, so this test neither sees nor leaves tables
 * from other runs.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import java.util.Set;
import org.junit.jupiter.api.Test;

class FromTableFetcherTest {

    @Test
    void collectsTablesOfJoinsAndSubQueries() throws Exception {
        FromTableFetcher.clearFromTables();
        FromTableFetcher fetcher = new FromTableFetcher(new SelectQueryStatement("SELECT * FROM a JOIN b ON a.id = b.id"
                + " LEFT JOIN (SELECT c.id FROM c JOIN (d JOIN e ON d.x = e.x) ON c.x = d.x) s ON s.id = a.id"));
        fetcher.transformQuery();
        assertEquals(Set.of("a", "b", "c", "d", "e"), fetcher.getFromTablesList());
        FromTableFetcher.clearFromTables();
    }
}
