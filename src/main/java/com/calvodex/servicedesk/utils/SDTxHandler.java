/*
 * Wraps a callback between beginTransaction and commit on RelationalAPI, and rolls back when the
 * callback fails.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

/**
 * Runs work in one database transaction: every read and write the work makes on this thread
 * uses it, and all of them are committed together or rolled back together.
 */
public class SDTxHandler {

    public interface Transaction {
        void execute() throws Exception;
    }

    /** Commits when the work ends normally; rolls back and rethrows when it throws. */
    public static void runInTransaction(Transaction transaction) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        api.beginTransaction();
        try {
            transaction.execute();
        } catch (Throwable t) {
            api.rollback();
            throw t;
        }
        api.commit();
    }
}
