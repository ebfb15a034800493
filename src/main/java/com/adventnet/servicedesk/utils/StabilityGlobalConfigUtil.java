/*
 * Reads one setting of the StabilityGlobalConfig table by building a select of PARAMVALUE filtered
 * on both CATEGORY and PARAMETER and running it through the shared DataAccessUtil. One shared
 * instance serves every caller and keeps no state, and the cache-named method only delegates to
 * the direct read.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

/**
 * Reads the StabilityGlobalConfig settings, each named by its PARAMETER and CATEGORY.
 */
public class StabilityGlobalConfigUtil {

    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    public static StabilityGlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The stored value, or null when there is no such row. */
    public String getStabilityConfigValue(String parameter, String category) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "PARAMVALUE"));
        Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), category, Criteria.EQUAL);
        // Both criteria must match; if several rows share the pair, the return takes whichever
        // value getFirstValue gives first.
        sq.setCriteria(criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)));
        // Any failure of the query reaches the caller as the declared Exception.
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("StabilityGlobalConfig", "PARAMVALUE");
    }

    /**
     * The settings are written straight to the table by their callers, so no copy is kept that a
     * save could leave stale: the value is read from the table, and a save is seen at once.
     */
    public String getStabilityConfigValueFromCache(String parameter, String category) throws Exception {
        return getStabilityConfigValue(parameter, category);
    }
}
