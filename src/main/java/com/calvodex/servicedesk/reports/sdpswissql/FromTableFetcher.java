/*
 * Collects the names of FROM-clause tables, as the base transformer visits them, into one static
 * set that every instance shares. Only names that are Strings are kept, and the set grows across
 * statements until clearFromTables empties it.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.HashSet;
import java.util.Set;

public class FromTableFetcher extends QueryTransformer{
   
    private static final Set<Object> FROM_TABLES = new HashSet<>();
    
    public FromTableFetcher(SelectQueryStatement statement)
    {
        super(statement);
    }
    
    public Set<Object> getFromTablesList()
    {
       // Returns the shared set itself, so callers see later additions and any clear.
       return FROM_TABLES;
    }
    
    public static void clearFromTables()
    {
        FROM_TABLES.clear();
    }
    
    @Override
    public void transformQuery( FromTable fromTable ) {
        if ( fromTable != null ) {
            super.transformQuery( fromTable );
            Object tableName = fromTable.getTableName();
            if(tableName instanceof String){
               FROM_TABLES.add(tableName); 
            }
        }
    }
}
