/*
 * Runs offline database maintenance for a service desk install: it reindexes the database, then
 * runs VACUUM on PostgreSQL or sp_updatestats on SQL Server. main must run first. It sets the
 * static dbserver field, refuses to continue while the server answers a handshake or while the
 * ServerStatus row shows it is not down, and initializes persistence from the conf directory. Only
 * then does it call the instance methods in a fixed order. Every failing step that reports a
 * result leads to exit status 1, and on PostgreSQL the finally block shuts down the database
 * before the JVM exits.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class DBMaintenance {
    
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(DBMaintenance.class.getName());
    /**
     * Holds the active database server name, such as "postgres" or "mssql". It stays null until
     * main fills it from ConnectionUtil, so ReindexDatabase and the finally block in main need
     * main to have set it first.
     */
    private static String dbserver=null;
    /**
     * Read once when the class loads. If the data manager has no root directory yet, main switches
     * it to standalone mode and reads it again before building the conf path.
     */
    private static String serverPath = SDDataManager.getInstance().getRootDir();
    /**
     * Last ServerStatus value read by checkServerStatus. It starts at 3, the value treated as
     * "down". If the status query fails before a row is read, main therefore sees 3 and takes its
     * generic "server is not down" branch.
     */
    private int serverstatus=3;

    
    /**
     * Writes the flag into GlobalConfig rows whose CATEGORY is BACKUPSCHEDULE and whose PARAMETER
     * is IS_DB_CORRUPTED. If no such row exists, the update changes nothing. Any exception is
     * logged and swallowed, so a caller's own result never depends on this write succeeding.
     */
    public void setCorruptionstatus(boolean status){
        try{
        UpdateQuery updateQuery  = new UpdateQueryImpl("GlobalConfig");
        // Both conditions are joined with and, so only the one parameter under that category is
        // touched, not other BACKUPSCHEDULE settings.
        Criteria globalConfigCrit  = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"BACKUPSCHEDULE",Criteria.EQUAL, false);
        globalConfigCrit = globalConfigCrit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"IS_DB_CORRUPTED",Criteria.EQUAL, false));
        updateQuery.setUpdateColumn("PARAMVALUE",status);
        updateQuery.setCriteria(globalConfigCrit);
        ResourcesUtil.getInstance().update(updateQuery);
        logger.log(Level.INFO, " Corruption status has been updatesd as {0}",status);
       
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while updating the corruption status");
            e.printStackTrace();
            
        }
                
    }
    
    /**
     * "VA" executes VACUUM ANALYZE, and "VF" executes VACUUM FULL. Any other value
     * runs nothing, returns false and leaves the corruption flag alone. A null type throws.
     */
    public boolean VacuumDatabase(String type){
        // Defaults to the analyze form. Only the "VF" branch replaces it, so the "VA" branch uses
        // this value unchanged.
        String query = "VACUUM ANALYZE";
        boolean isVacuumCompleted = false;
        if(type.equalsIgnoreCase("VA")) {
            logger.log(Level.INFO, "INFO: Going to Perform VACUUM ANALYZE");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            com.adventnet.mfw.ConsoleOut.println("INFO: Going to Perform VACUUM ANALYZE");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            try
            {
            	SDQueryExecutor.execUpdate(query);
                logger.log(Level.INFO, "VACUUM ANALYZE Completed");
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                com.adventnet.mfw.ConsoleOut.println("INFO: VACUUM ANALYZE Completed");
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                // The result is set before the flag is cleared. setCorruptionstatus never throws,
                // so a failed flag update cannot turn a finished vacuum into a reported failure.
                isVacuumCompleted = true; 
                setCorruptionstatus(false);
                
            }
            catch(SQLException e){
                logger.log(Level.SEVERE, "Exception while performing VACUUM ANALYZE , DB may be corrupted");
                e.printStackTrace();
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                com.adventnet.mfw.ConsoleOut.println("SEVERE: Problem occurred while performing VACUUM ANALYZE, DB may be corrupted please contact support team. ");
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                // A failed vacuum marks the database as possibly corrupted, while the method still
                // returns false.
                setCorruptionstatus(true);
            }
        }
        else if(type.equalsIgnoreCase("VF")){
            query="VACUUM FULL";
            logger.log(Level.INFO, "INFO: Going to Perform VACUUM FULL");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            com.adventnet.mfw.ConsoleOut.println("INFO: Going to Perform VACUUM FULL");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            try
            {
            SDQueryExecutor.execUpdate(query);
            logger.log(Level.INFO, "VACUUM FULL Completed");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            com.adventnet.mfw.ConsoleOut.println("INFO: VACUUM FULL Completed");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            // Same ordering as the analyze branch: success is recorded first, then the corruption
            // flag is cleared.
            isVacuumCompleted = true; 
            setCorruptionstatus(false);
            }
            catch(SQLException e){
                logger.log(Level.SEVERE, "Exception while performing vacuum full");
                e.printStackTrace();
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                com.adventnet.mfw.ConsoleOut.println("SEVERE: Problem occurred while performing VACUUM FULL, DB may be corrupted please contact support team. ");
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                setCorruptionstatus(true);
            }
        }
        return isVacuumCompleted;
	}
    
    /**
     * Reindexes by database type and returns true only when every statement it issued succeeded.
     * On PostgreSQL, "FULLDB" reindexes the whole database, and any other non-null value reindexes
     * table by table. On SQL Server the type is ignored and each index is rebuilt or reorganized
     * by fragmentation. For any other server nothing runs and the result is false.
     */
    public boolean ReindexDatabase(String type)
    {
        boolean isCompleted = false;
        logger.log(Level.INFO, "INFO: Going to Reindex on Database");
        com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
        com.adventnet.mfw.ConsoleOut.println("INFO: Going to Perform Reindex on Database");
        com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
        // dbserver must already be set by main. A null value throws here, and main's catch then
        // turns that into exit status 1.
        if(dbserver.equals("postgres"))
        {
            // A null type throws here as well. That happens when the sdp.reindexdb.type property
            // is missing, and it also ends in exit status 1 through main.
            if(type.equals("FULLDB"))
            {
                // The database name comes from the DBName property of the active adapter's
                // connection properties.
                String query  = "REINDEX DATABASE "+RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("DBName");
                try
                {
                	SDQueryExecutor.execUpdate(query);
                    logger.log(Level.INFO,"Reindexing completed");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("INFO: Reindexing completed");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    isCompleted=true;
                }
                catch(SQLException e)
                {
                    logger.log(Level.SEVERE, "Exception while reindexing the db");
                    e.printStackTrace();
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("SEVERE: Problem occurred while Reindexing the database, DB may be corrupted please contact support team. ");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                }
            }
            else
            {
                List<String> tables=null ;
                try {
                    // Only tables flagged CREATETABLE are listed, in TABLE_ORDER. The transformer
                    // keeps just the table_name column.
                    String query = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails where CREATETABLE=true order by TABLE_ORDER";
                    tables = SDQueryExecutor.execQuery(query, ds -> {
                        List<String> list = new ArrayList<>();
                        while(ds.next()) {
                            list.add((String)ds.getValue("table_name"));
                        }
                        return list;
                    });
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "SEVERE :Problem wile getting tables from DB");
                    return isCompleted;
                }
                // One failing table does not stop the loop. Failed names are collected and
                // reported after all tables have been tried.
                List<String> failedTableList = new ArrayList<>();
                for(int i=0; i< tables.size(); i++)
                {
                    String tableName = tables.get(i);
                    String query = "REINDEX TABLE "+tableName;
                    com.adventnet.mfw.ConsoleOut.println("INFO: Reindexing Table "+tableName);
                    try
                    {
                    	SDQueryExecutor.execUpdate(query);
                    }
                    catch(SQLException e)
                    {
                        e.printStackTrace();
                        failedTableList.add(tableName);
                    }
                }
                // Any single failure makes the whole run false. For example, 40 tables with one
                // failed REINDEX TABLE give false, and that one name is printed. An empty table
                // list gives true with nothing reindexed.
                if(!failedTableList.isEmpty()){
                    logger.log(Level.SEVERE,"Reindex failed for following index");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("INFO: Reindex failed for following index");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    for(int i =0 ;i< failedTableList.size();i++){
                        com.adventnet.mfw.ConsoleOut.println(failedTableList.get(i));
                        logger.log(Level.INFO, failedTableList.get(i));
                    }
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("SEVERE: Problem occurred while Reindexing the database, DB may be corrupted please contact support team. ");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                }
                else
                {
                    isCompleted=true;
                    logger.log(Level.INFO,"Reindexing completed");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("INFO: Reindexing completed");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                }
            }
        }
    else if(dbserver.equals("mssql"))
    {
            // Starts empty so the result check works even before the query assigns the
            // transformer's list.
            List<String> failedIndexList = new ArrayList<>();
            // Lists every index of the current database with its average fragmentation percentage,
            // most fragmented first. The aliases 'Table', 'Index' and 'Fragmentation Ratio' are
            // the keys the transformer reads.
            String query = "SELECT dbtables.[name] as 'Table', dbindexes.[name] as 'Index', indexstats.avg_fragmentation_in_percent as 'Fragmentation Ratio'"+ 
                            " FROM sys.dm_db_index_physical_stats (DB_ID(), NULL, NULL, NULL, NULL) AS indexstats "+ 
                            " INNER JOIN sys.tables dbtables on dbtables.[object_id] = indexstats.[object_id]"+ 
                            " INNER JOIN sys.schemas dbschemas on dbtables.[schema_id] = dbschemas.[schema_id]"+ 
                            " INNER JOIN sys.indexes AS dbindexes ON dbindexes.[object_id] = indexstats.[object_id]"+ 
                            " AND indexstats.index_id = dbindexes.index_id"+ 
                            " WHERE indexstats.database_id = DB_ID() AND dbtables.[name] like '%%'"+
                            " ORDER BY indexstats.avg_fragmentation_in_percent desc";
        
            try {
            	// The ALTER INDEX statements run inside the transformer while the result set is
            	// still being read. The returned list holds the names of indexes whose statement
            	// failed.
            	failedIndexList = SDQueryExecutor.execQuery(query, ds -> {
                    List<String> list = new ArrayList<>();
                    while(ds.next()) {
                        // The cast expects the fragmentation column to arrive as a Double. The
                        // comparison below then unboxes it.
                        Double fragRatio = (Double)ds.getValue("Fragmentation Ratio");
                        String tableName = (String)ds.getValue("Table");
                        String indexName = (String)ds.getValue("Index");
                        com.adventnet.mfw.ConsoleOut.println(("INFO: Reindexing Table "+tableName));
                        // heavily fragmented indexes are rebuilt, the rest reorganized
                        if(fragRatio > 30)
                        {
                            try
                            {
                            	SDQueryExecutor.execUpdate("ALTER INDEX "+indexName+ " ON "+tableName+" REBUILD");
                            }
                            catch(Exception e)
                            {
                                // Any exception from one ALTER INDEX is caught per index, so the
                                // remaining rows are still processed.
                                list.add(indexName);
                            }
                           
                        }
                        else
                        {
                            try
                            {
                            	SDQueryExecutor.execUpdate("ALTER INDEX "+indexName+ " ON "+ tableName+" REORGANIZE");
                            }
                            catch(Exception e)
                            {
                                list.add(indexName);
                            }
                           
                        }
                    }
                    return list;
                });
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while executing the  reindex query");
                e.printStackTrace();
                // If the indexes cannot be listed, nothing is reindexed and the method reports
                // failure.
                return isCompleted;
            }
            // Any failed index makes the method return false. The completion banner below is still
            // printed in both cases, so only the return value shows the outcome.
            if(!failedIndexList.isEmpty()){
                logger.log(Level.SEVERE,"Reindex failed for following index");
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                com.adventnet.mfw.ConsoleOut.println("INFO: Reindex failed for following index");
                com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                for(int i =0 ;i< failedIndexList.size(); i++){
                    com.adventnet.mfw.ConsoleOut.println(failedIndexList.get(i));
                    logger.log(Level.INFO, failedIndexList.get(i));
                }
            }
            else
            {
                isCompleted=true;
            }
            logger.log(Level.INFO,"Reindexing completed");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            com.adventnet.mfw.ConsoleOut.println("INFO: Reindexing completed");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
    }
    return isCompleted;
}
    /**
     * Returns true when the application server is considered down. That is the case when no
     * ServerStatus row comes back, or when its STATUS is 3. Any other status, or any exception
     * while reading, returns false.
     */
    public boolean checkServerStatus(){
        try{
            SelectQuery sql = new SelectQueryImpl(new Table("ServerStatus"));
            sql.addSelectColumn(Column.getColumn("ServerStatus","*"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            // An empty result has no ServerStatus table in the DataObject, and that case is
            // accepted as down.
            if(!dob.containsTable("ServerStatus")){
                return true;
            }
            Row row = dob.getFirstRow("ServerStatus");
            // Only the first row is read. Its value is stored in the field before the check, so
            // main can explain a refusal through getServerStatus.
            int status = (Integer)row.get("STATUS");
            serverstatus = status;
            if(status == 3){               
                return true;
            }
            logger.log(Level.INFO, "ServerStatus shows server is not down, Make sure its down then try again.");
            return false;
            }
            catch (Exception e){
                logger.log(Level.SEVERE,"Exceptions is getting while fetching ServerStatus table {0}", e);
                e.printStackTrace();
                return false;
            
        }
        }
    
    /**
     * Command-line entry point. The order matters: system properties, logging, DB server type,
     * handshake check, root directory, persistence initialization, ServerStatus check, then the
     * maintenance steps. Each early failure exits with status 1 before any maintenance runs.
     */
    public static void main(String args[])
    {
        
        DBMaintenance dbMaintenance = new DBMaintenance();
        int exitStatus = 0;
        // System properties are loaded first because sdp.reindexdb.type and sdp.vacuumdb.type are
        // read from them later.
        Starter.loadSystemProperties();
        try
        {
            LoggerUtil.initLog("Reindex_", 10000000L, true);

        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Logger not initialized");
            logger.log(Level.SEVERE,e.getMessage(),e);
            System.exit(1);
        }
        
        
        try {
            // The server type decides every later branch, including the shutdown in the finally
            // block. Without it the tool exits at once.
            dbserver = ConnectionUtil.getActiveDBServer();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Unable to fetch dbserver.");
            e.printStackTrace();
            System.exit(1);
        }
          
        // Stops if the application server still answers the handshake, so maintenance never runs
        // against a live server.
        if(HandShakeUtil.isServerListening())
        {
            logger.log(Level.SEVERE,"Server seems to be running. Please shutdown server and try invoking the script.");
            com.adventnet.mfw.ConsoleOut.println("Server seems to be running. Please shutdown server and try invoking the script.");
            System.exit(1);
        }

        if (serverPath == null) {
            SDDataManager.setStandAlone(true);
            serverPath = SDDataManager.getInstance().getRootDir();
        }
        
            // The persistence layer is initialized from the conf folder under the root directory,
            // for example "<root>/conf" on a Unix-like system.
            String confFileDir = serverPath + File.separator + "conf";
            try
            {
                PersistenceInitializer.initializeDB(confFileDir);
                PersistenceInitializer.initializeMickey(true);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Cannot initialize DB.");
                com.adventnet.mfw.ConsoleOut.println("SEVERE : Cannot initialize DB");
                e.printStackTrace();
                System.exit(1);
            }
        
        try
        {
            // A false result means the stored status is not 3, or that the read failed. The stored
            // value picks the message before exiting.
            if (!dbMaintenance.checkServerStatus())
            {
                int serverstatus = dbMaintenance.getServerStatus();
                // For example, a stored status of 6 prints the migration-failed message, while 7
                // or 2 asks for one start and stop of the service. Any other value, including the
                // default 3 after a failed read, asks the user to stop the server.
                if (serverstatus == 6)
                {
                    logger.log(Level.SEVERE,"SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
                    com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
                }
                else if(serverstatus == 7 || serverstatus == 2)
                {
                    logger.log(Level.SEVERE,"SEVERE : Please start and stop the application service once before proceeding Reindex.");
                    com.adventnet.mfw.ConsoleOut.println("*************************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding Reindex.");
                    com.adventnet.mfw.ConsoleOut.println("*************************************************************************************");
                }
                else
                {
                    logger.log(Level.SEVERE,"SEVERE : ServerStatus indicates server is not down...please stop the server.");
                    com.adventnet.mfw.ConsoleOut.println("***************************************************************************");
                    com.adventnet.mfw.ConsoleOut.println("SEVERE : ServerStatus indicates server is running....please stop the server");
                    com.adventnet.mfw.ConsoleOut.println("***************************************************************************");
                }
                // System.exit inside the try ends the JVM at this point, so the finally block and
                // its PostgreSQL shutdown do not run on this path. The same holds for the other
                // exits inside this try.
                System.exit(1);
            }

            // Both types come only from system properties. Their values decide the branches taken
            // in ReindexDatabase and VacuumDatabase.
            String reindexType=System.getProperty("sdp.reindexdb.type");
            String vacuumType=System.getProperty("sdp.vacuumdb.type");
            // Reindexing always comes first. A false result stops the run before any vacuum or
            // statistics update.
            boolean isReindexCompleted = dbMaintenance.ReindexDatabase(reindexType);
            if (isReindexCompleted == false)
            {
              System.exit(1);
            }
            // vacuum is executed only for postgres
            if(dbserver.equals("postgres"))
            {
                // A vacuum type other than "VA" or "VF" returns false, and the run exits with
                // status 1.
                boolean isVacuumCompleted = dbMaintenance.VacuumDatabase(vacuumType);
                if (isVacuumCompleted == false)
                {
                  System.exit(1);
                }
            }
            if(dbserver.equals("mssql"))
            {
                // updateStatistics returns nothing and swallows SQL errors, so a failed statistics
                // update still leaves exit status 0.
                dbMaintenance.updateStatistics();
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "SEVERE : Exception while performance maintenance activity: {0}",e);
            // The finally block still runs after this return and exits with status 1.
            exitStatus = 1;
            return;
        }

        finally
        {
            // This block runs when the try completes or when the catch returns. For PostgreSQL it
            // obtains the adapter, sets the stop flag and shuts the database down.
            if(dbserver.equals("postgres"))
            {
                try
                {
                        ConnectionUtil.getDBAdapter(dbserver);
                        ConnectionUtil.stopDBServer = true;
                        ConnectionUtil.shutDownDB();
                }
                catch(Exception e)
                {
                    // Shutdown errors are only logged, so the exit status still reflects the
                    // maintenance result.
                    logger.log(Level.SEVERE, e.getMessage(),e);
                }
            }
            // The status is 0 after a normal run and 1 when the catch above ran.
            System.exit(exitStatus);
        }

    }
        /**
         * Returns whatever checkServerStatus last stored, or 3 if it never stored a value.
         */
        private int getServerStatus(){
        return this.serverstatus;
    }

    /**
     * Runs sp_updatestats on SQL Server. Success and failure are only reported through logs and
     * console banners, and nothing is returned to the caller.
     */
    public void updateStatistics() {
        String query = "sp_updatestats";

        logger.log(Level.INFO, "INFO: Going to Update Statistics");
        com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
        com.adventnet.mfw.ConsoleOut.println("INFO: Going to Perform Update Statistic");
        com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
        try {
        	SDQueryExecutor.execUpdate(query);
            logger.log(Level.INFO, "Update Statistic Completed");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
            com.adventnet.mfw.ConsoleOut.println("INFO: Update Statistic Completed");
            com.adventnet.mfw.ConsoleOut.println("*****************************************************************************************");
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Exception while performing Update Statistic");
            e.printStackTrace();
        }
    }

}
