-- Area B: the stability settings, the sign-in tables (users, logins, passwords, roles) and the
-- schedule of the background tasks.
CREATE TABLE StabilityGlobalConfig (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(4000),
    PRIMARY KEY (CATEGORY, PARAMETER)
);
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReportUsers', 'maxReportUsers', '5');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReportRows', 'maxRowsLimit', '200000');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReportRows', 'upperRowsLimit', '1000');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReportRows', 'udfCharRowsLimit', '1000');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReportTime', 'reportTimeOut', '300');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('AuditReport', 'maxWorkstation', '0');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Reports', 'criteriaValuesLimit', '0');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Reports', 'descCharactersSizeLimit', '0');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UpdateDBStatistics', 'Postgres', 'VA');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UpdateDBStatistics', 'MSSQL', 'ON');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UpdateDBStatistics', 'Schedule', 'weekly:120:1');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('LogFileSizeNotification', 'LogFileSizeThreshold', '10');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DiskSpaceNotification', 'DiskSizeThreshold', '5');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PerformanceMonitor', 'CPULimit', '90');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PerformanceMonitor', 'FreeMemoryLimit', '10');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PerformanceEmailNotification', 'ISENABLED', 'false');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PerformanceEmailNotification', 'UserId', '1');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PerformanceEmailNotification', 'OrgRoleId', '-1');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Banner', 'ShowUpdateDBStatisticsBanner', 'true');
INSERT INTO StabilityGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Banner', 'ShowAntiVirusBanner', 'true');

CREATE TABLE AaaUser (
    USER_ID BIGINT PRIMARY KEY,
    FIRST_NAME VARCHAR(250) NOT NULL
);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2, 'technician');

CREATE TABLE SDUser (
    USER_ID BIGINT PRIMARY KEY REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    STATUS VARCHAR(20) NOT NULL,
    EMPLOYEEID VARCHAR(100)
);
INSERT INTO SDUser (USER_ID, STATUS, EMPLOYEEID) VALUES (1, 'ACTIVE', 'E001');
INSERT INTO SDUser (USER_ID, STATUS, EMPLOYEEID) VALUES (2, 'ACTIVE', 'E002');

CREATE TABLE AaaContactInfo (
    USER_ID BIGINT PRIMARY KEY REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    EMAILID VARCHAR(250)
);
INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (1, 'administrator@localhost');
INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (2, 'technician@localhost');

-- The sign-in name of a user; the container reads AaaLogin, AaaPassword, AaaRole and
-- AaaAuthorizedRole through conf/jetty-realm.properties.
CREATE TABLE AaaLogin (
    LOGIN_ID BIGINT PRIMARY KEY,
    USER_ID BIGINT NOT NULL REFERENCES AaaUser (USER_ID) ON DELETE CASCADE,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (2, 2, 'technician');

CREATE TABLE AaaPassword (
    LOGIN_ID BIGINT PRIMARY KEY REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE,
    PASSWORD VARCHAR(200) NOT NULL
);
INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (1, 'administrator');
INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (2, 'technician');

-- SDTechnician is the role every signed-in user holds; SDAdmin the administrator's.
CREATE TABLE AaaRole (
    ROLE_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(100) NOT NULL UNIQUE
);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'SDTechnician');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (3, 'SDGuest');

CREATE TABLE AaaAuthorizedRole (
    LOGIN_ID BIGINT NOT NULL REFERENCES AaaLogin (LOGIN_ID) ON DELETE CASCADE,
    ROLE_ID BIGINT NOT NULL REFERENCES AaaRole (ROLE_ID) ON DELETE CASCADE,
    PRIMARY KEY (LOGIN_ID, ROLE_ID)
);
INSERT INTO AaaAuthorizedRole (LOGIN_ID, ROLE_ID) VALUES (1, 1);
INSERT INTO AaaAuthorizedRole (LOGIN_ID, ROLE_ID) VALUES (1, 2);
INSERT INTO AaaAuthorizedRole (LOGIN_ID, ROLE_ID) VALUES (2, 2);

-- The schedule and state (SCHEDULED or SUSPENDED) of the background tasks. TIME_OF_DAY is in
-- minutes after midnight; DAY_OF_WEEK is -1 for a daily task.
CREATE TABLE TaskSchedule (
    TASK_NAME VARCHAR(100) PRIMARY KEY,
    FREQUENCY VARCHAR(20),
    TIME_OF_DAY BIGINT,
    DAY_OF_WEEK INTEGER,
    STATUS VARCHAR(20) NOT NULL
);
INSERT INTO TaskSchedule (TASK_NAME, FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, STATUS) VALUES ('UpdateDBStatisticsTemplate', 'weekly', 120, 1, 'SCHEDULED');

-- One row a changed field of an administrator's settings change.
CREATE TABLE AdminAuditHistory (
    AUDIT_ID BIGSERIAL PRIMARY KEY,
    MODULE VARCHAR(100),
    OPERATION VARCHAR(50),
    ENTITY_ID BIGINT,
    FIELD_NAME VARCHAR(250) NOT NULL,
    OLD_VALUE VARCHAR(4000),
    NEW_VALUE VARCHAR(4000),
    USER_ID BIGINT,
    AUDIT_TIME BIGINT NOT NULL
);

INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2001, 'StabilityGlobalConfig', true, 2001);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2002, 'AaaUser', true, 2002);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2003, 'SDUser', true, 2003);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2004, 'AaaContactInfo', true, 2004);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2005, 'AaaLogin', true, 2005);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2006, 'AaaPassword', true, 2006);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2007, 'AaaRole', true, 2007);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2008, 'AaaAuthorizedRole', true, 2008);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2009, 'TaskSchedule', true, 2009);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (2010, 'AdminAuditHistory', true, 2010);
