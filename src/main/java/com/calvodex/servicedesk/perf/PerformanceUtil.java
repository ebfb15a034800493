/*
 * Writes a new schedule onto the existing TaskSchedule row of the database statistics task, using
 * one update query that ResourcesUtil runs.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Scheduling of the performance tasks, kept in TaskSchedule.
 */
public class PerformanceUtil {

    private static final String UPDATE_DB_STATISTICS_TASK = "UpdateDBStatisticsTemplate";

    /**
     * Stores the schedule of the task that updates the database statistics and marks it
     * SCHEDULED: timeOfDay is in minutes after midnight, dayOfWeek -1 for a daily schedule.
     */
    public static void scheduleUpdateDBStatisticsTask(String frequency, Long timeOfDay, int dayOfWeek) throws Exception {
        UpdateQuery up = new UpdateQueryImpl("TaskSchedule");
        // Only rows whose TASK_NAME equals the template name change. No row is inserted, so when
        // no such row exists the update changes nothing.
        up.setCriteria(new Criteria(Column.getColumn("TaskSchedule", "TASK_NAME"), UPDATE_DB_STATISTICS_TASK, Criteria.EQUAL));
        up.setUpdateColumn("FREQUENCY", frequency);
        // A run at 02:30 is passed as timeOfDay 150, that is 2 × 60 + 30.
        up.setUpdateColumn("TIME_OF_DAY", timeOfDay);
        up.setUpdateColumn("DAY_OF_WEEK", dayOfWeek);
        // STATUS becomes SCHEDULED on every call, whatever it was before.
        up.setUpdateColumn("STATUS", "SCHEDULED");
        ResourcesUtil.getInstance().update(up);
    }
}
