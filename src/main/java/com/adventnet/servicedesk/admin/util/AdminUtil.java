/*
 * Sets a background task's STATUS to SUSPENDED with a single UPDATE on TaskSchedule, so every
 * other column, including the schedule, stays as it was.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Administration of the background tasks, whose schedule and state are kept in TaskSchedule.
 */
public class AdminUtil {

    private static final AdminUtil INSTANCE = new AdminUtil();

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    /** Marks the task SUSPENDED, keeping its schedule for when it is scheduled again. */
    public void suspendTask(String taskName) throws Exception {
        UpdateQuery up = new UpdateQueryImpl("TaskSchedule");
        // Every row whose TASK_NAME equals the name is changed. An unknown name changes no row and
        // raises nothing, because the count that ResourcesUtil.update returns is dropped.
        up.setCriteria(new Criteria(Column.getColumn("TaskSchedule", "TASK_NAME"), taskName, Criteria.EQUAL));
        up.setUpdateColumn("STATUS", "SUSPENDED");
        ResourcesUtil.getInstance().update(up);
    }
}
