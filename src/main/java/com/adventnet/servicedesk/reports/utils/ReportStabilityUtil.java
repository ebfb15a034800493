/*
 * Writes report limits to StabilityGlobalConfig, one row per limit, each row named by CATEGORY and
 * PARAMETER. setConfiguration maps each argument to its row and sends one UPDATE for each non-null
 * value. Only rows that already exist change; a missing row is not created. Because each limit is
 * a separate update, an exception from one stops the ones after it.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The limits that keep reports from overloading the server, kept in StabilityGlobalConfig.
 */
public class ReportStabilityUtil {

    private static final ReportStabilityUtil INSTANCE = new ReportStabilityUtil();

    public static ReportStabilityUtil getInstance() {
        return INSTANCE;
    }

    /** Stores each limit given; a null limit leaves its stored value as it is. */
    public void setConfiguration(Integer descRowsLimit, Integer udfCharRowsLimit, Integer maxRowsLimit, Integer maxReportUsers,
            Integer reportTimeOut, Integer maxWorkstation, Integer criteriaValuesLimit, Integer descCharactersSizeLimit) throws Exception {
        // descRowsLimit is stored under the parameter upperRowsLimit. Every other argument is
        // stored under its own name.
        setLimit("ReportRows", "upperRowsLimit", descRowsLimit);
        setLimit("ReportRows", "udfCharRowsLimit", udfCharRowsLimit);
        setLimit("ReportRows", "maxRowsLimit", maxRowsLimit);
        setLimit("ReportUsers", "maxReportUsers", maxReportUsers);
        setLimit("ReportTime", "reportTimeOut", reportTimeOut);
        setLimit("AuditReport", "maxWorkstation", maxWorkstation);
        setLimit("Reports", "criteriaValuesLimit", criteriaValuesLimit);
        setLimit("Reports", "descCharactersSizeLimit", descCharactersSizeLimit);
    }

    private void setLimit(String category, String parameter, Integer value) throws Exception {
        // null means keep the stored value. For example, passing only reportTimeOut = 300 sends
        // one UPDATE, for ReportTime/reportTimeOut, with PARAMVALUE "300".
        if (value == null) {
            return;
        }
        UpdateQuery up = new UpdateQueryImpl("StabilityGlobalConfig");
        Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), category, Criteria.EQUAL);
        up.setCriteria(criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)));
        // Values are stored as text. Zero and negative numbers are stored as given, because
        // nothing checks the range.
        up.setUpdateColumn("PARAMVALUE", String.valueOf(value));
        ResourcesUtil.getInstance().update(up);
    }
}
