// FromTableFetcher collects the FROM tables of a SELECT, into joins and sub-queries.
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.servicedesk.reports.sdpswissql.FromTableFetcher;

String sql = "SELECT wo.WORKORDERID, u.FIRST_NAME FROM WorkOrder wo" +
        " LEFT JOIN SDUser u ON wo.REQUESTERID = u.USERID" +
        " INNER JOIN (SELECT ws.WORKORDERID FROM WorkOrderStates ws" +
        " JOIN StatusDefinition sd ON ws.STATUSID = sd.STATUSID WHERE sd.ISPENDING = true) st" +
        " ON st.WORKORDERID = wo.WORKORDERID";
System.out.println(sql);
FromTableFetcher fetcher = new FromTableFetcher(new SelectQueryStatement(sql));
fetcher.transformQuery();
System.out.println("tables: " + new TreeSet<>(fetcher.getFromTablesList()));

// The set is shared by every fetcher until clearFromTables is called.
new FromTableFetcher(new SelectQueryStatement("SELECT * FROM Priority")).transformQuery();
System.out.println("after a second query: " + new TreeSet<>(fetcher.getFromTablesList()));
FromTableFetcher.clearFromTables();
System.out.println("after clearFromTables: " + fetcher.getFromTablesList());
/exit
