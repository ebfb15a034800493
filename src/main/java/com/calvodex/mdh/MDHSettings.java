/*
 * Answers helpdesk-level questions for the single-helpdesk setup: table names pass through
 * unchanged, cross-helpdesk queries run as one plain query through DataAccessUtil, and the licence
 * question goes to LicenseServer. One shared instance holds no state.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    /** The table of the current helpdesk for a table name. There is one helpdesk, whose tables keep their names. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** Runs the query over the data of every helpdesk: the one helpdesk's tables. */
    public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().get(query);
    }

    /** Asks the licence server: a helpdesk whose licence has expired gets no analytics settings. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        // The helpdesk id is passed on unchanged and the check's answer is returned as it stands.
        return standin.LicenseServer.isLicenseExpired(helpdeskId);
    }
}
