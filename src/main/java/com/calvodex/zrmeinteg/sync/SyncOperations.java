/*
 * Declares the operations for uploading service desk data into an analytics workspace: a first
 * upload starting from a given date, on-demand uploads held to a daily count limit, scheduled
 * uploads, and reading back upload and last-sync status. Callers get an implementation only
 * through getInstance, which hands back whatever DataSyncer.getInstance returns.
 */
package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;

/**
 * The uploads of service desk data into the analytics workspace: the first (initial) one, the ones
 * asked for now (instant, a few a day), the scheduled ones, and their status.
 */
public abstract class SyncOperations {

    public static SyncOperations getInstance() {
        return DataSyncer.getInstance();
    }

    public abstract String getUploadStatus() throws Exception;

    public abstract String getLastSyncStatus() throws Exception;

    public abstract String getLastSyncStatusMessage() throws Exception;

    public abstract String getOnGoingUploadType();

    public abstract HashMap<String, String> getDynamicValues() throws Exception;

    public abstract String getNextUploadTime();

    public abstract int getInstantSyncCount() throws Exception;

    /**
     * Lets a caller check the instant-upload limit before calling doInstantSync.
     */
    public abstract boolean isInstantSyncCountLimitReached() throws Exception;

    public abstract void doInitialSync(long fromDate) throws Exception;

    public abstract void doInstantSync() throws Exception;

    public abstract void scheduleTheUpload(String type, String time) throws Exception;
}
