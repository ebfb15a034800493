/*
 * Keeps per-thread request context and answers user and role questions from the AaaLogin, AaaUser,
 * AaaRole and AaaAuthorizedRole tables. setThreadContext stores the request and resolves its login
 * name to a user id. The methods that read these thread locals see them only on the serving
 * thread, after that call and before clearThreadContext. Role checks go from the user to its
 * logins, then to the role id, then to the authorized-role rows, with one query per step. Edition
 * and module questions go straight to LicenseServer.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import standin.LicenseServer;

/**
 * The signed-in user of the current request (put on the thread by the web application's start
 * filter), users and their roles, and the edition and licence questions, which the licence server
 * answers.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    /**
     * Because these are thread locals, each request thread sees only its own values, and a pooled
     * thread keeps them until clearThreadContext removes them.
     */
    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** Puts the request and its signed-in user on the thread, for the calls made while serving it. */
    public void setThreadContext(HttpServletRequest request) throws Exception {
        REQUEST.set(request);
        // The request is stored first. If the user lookup throws, the request is already set but
        // USER_ID keeps whatever value it held before.
        setUserId(getLoggedInUserID(request));
    }

    public void setUserId(Long userId) {
        USER_ID.set(userId);
    }

    public void clearThreadContext() {
        // Both values are removed, so the next request on this pooled thread starts with no user,
        // and getUserId gives -1.
        REQUEST.remove();
        USER_ID.remove();
    }

    /** The user id of the thread's signed-in user, or -1 when there is none. */
    public Long getUserId() {
        Long userId = USER_ID.get();
        // Returning -1 instead of null lets callers unbox the value and pass it into queries
        // without a null check.
        return userId == null ? Long.valueOf(-1L) : userId;
    }

    /** The user id of the request's signed-in user, or null when nobody signed in. */
    public Long getLoggedInUserID(HttpServletRequest request) throws Exception {
        // getRemoteUser gives the container's authenticated login name, which is null for
        // anonymous requests.
        String loginName = request.getRemoteUser();
        if (loginName == null) {
            return null;
        }
        DataObject loginDO = getLogins(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL));
        // A login name with no AaaLogin row also gives null.
        return loginDO.isEmpty() ? null : toLong(loginDO.getFirstValue("AaaLogin", "USER_ID"));
    }

    /** The id of the user of that name, or null; names are matched without regard to case. */
    public Long getUserIdForName(String name) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        // This matches FIRST_NAME, not a login name. When several users share that first name, the
        // first row fetched is returned.
        sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, Criteria.EQUAL, false));
        DataObject userDO = DataAccessUtil.getInstance().get(sq);
        return userDO.isEmpty() ? null : toLong(userDO.getFirstValue("AaaUser", "USER_ID"));
    }

    /** Whether the thread's signed-in user holds the role of that name through one of its logins. */
    public boolean isUserContainsRole(String roleName) throws Exception {
        // With no user on the thread, this checks user -1.
        return hasRole(getUserId(), roleName);
    }

    /** Technicians are the users holding the SDTechnician role. */
    public boolean isTechnicianCheck(Long userId) throws Exception {
        return hasRole(userId, "SDTechnician");
    }

    /**
     * An unknown user or role returns false before the later queries run. For example, a user with
     * logins 7 and 9 holds the role if either login appears in AaaAuthorizedRole with that role's
     * ROLE_ID.
     */
    private boolean hasRole(Long userId, String roleName) throws Exception {
        DataObject loginDO = getLogins(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
        if (loginDO.isEmpty()) {
            return false;
        }
        SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("AaaRole"));
        roleQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        roleQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, Criteria.EQUAL));
        DataObject roleDO = DataAccessUtil.getInstance().get(roleQuery);
        if (roleDO.isEmpty()) {
            return false;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
        // The IN list covers every LOGIN_ID of the user, so a role granted to any one login
        // counts.
        Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "LOGIN_ID"), toList(loginDO.get("AaaLogin", "LOGIN_ID")), Criteria.IN);
        // If several AaaRole rows share the name, only the first one's id is checked.
        sq.setCriteria(criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleDO.getFirstValue("AaaRole", "ROLE_ID"), Criteria.EQUAL)));
        return !DataAccessUtil.getInstance().get(sq).isEmpty();
    }

    /**
     * The user's AaaUser, SDUser and AaaContactInfo rows in one data object, read on each call.
     * Tables without a row for the user are left out.
     */
    public DataObject getUserFromLRUCache(String userId) throws Exception {
        DataObject userDO = new DataObject();
        for (String table : new String[]{"AaaUser", "SDUser", "AaaContactInfo"}) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table, "*"));
            // userId must be numeric text, or Long.valueOf throws NumberFormatException before any
            // query runs.
            sq.setCriteria(new Criteria(Column.getColumn(table, "USER_ID"), Long.valueOf(userId), Criteria.EQUAL));
            // merge adds each table's rows into one object, so a table with no matching row just
            // adds nothing.
            userDO.merge(DataAccessUtil.getInstance().get(sq));
        }
        return userDO;
    }

    public static boolean isMSPLicense() {
        return LicenseServer.isMSPEdition();
    }

    public static boolean isSCPLicense() {
        return LicenseServer.isSCPEdition();
    }

    public boolean isModuleEnabled(String moduleName) {
        return LicenseServer.isModuleEnabled(moduleName);
    }

    /** This build is the service desk, not the asset-only product. */
    public boolean isAssetBuild() {
        return false;
    }

    /**
     * Always true here, because isAssetBuild returns false.
     */
    public boolean isServiceDeskBuild() {
        return !isAssetBuild();
    }

    /** The host and port the current request came to; outside a request, this machine. */
    public String getSDWebUrl() {
        HttpServletRequest request = REQUEST.get();
        // Gives the server name and port with no scheme or path; for example, a request to
        // helpdesk on port 8080 gives helpdesk:8080. Outside a request, it gives just localhost
        // with no port.
        return request == null ? "localhost" : request.getServerName() + ":" + request.getServerPort();
    }

    private DataObject getLogins(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Collects every value that DataObject.get yields for the column, here each LOGIN_ID of the
     * user.
     */
    private static List<Object> toList(Iterator values) {
        List<Object> list = new ArrayList<>();
        values.forEachRemaining(list::add);
        return list;
    }

    private static Long toLong(Object value) {
        // Accepts any Number, such as Integer or Long, and returns null for null.
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }
}
