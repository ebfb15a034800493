-- Settings, server status and the list of tables that DBMaintenance reindexes.
CREATE TABLE GlobalConfig (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(4000)
);
CREATE INDEX GlobalConfig_CAT_PARAM_IDX ON GlobalConfig (CATEGORY, PARAMETER);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BACKUPSCHEDULE', 'IS_DB_CORRUPTED', 'false');

-- STATUS 3: the server is down (the only status in which DBMaintenance runs).
CREATE TABLE ServerStatus (
    STATUS INTEGER NOT NULL
);
INSERT INTO ServerStatus (STATUS) VALUES (3);

-- One row per table of the schema; each schema file adds its tables' rows, TABLE_ID being
-- the file's number times 100 plus a count (20-web.sql: 2001, 2002, ...).
CREATE TABLE TableDetails (
    TABLE_ID INTEGER NOT NULL,
    TABLE_NAME VARCHAR(100) NOT NULL,
    CREATETABLE BOOLEAN NOT NULL,
    TABLE_ORDER INTEGER NOT NULL
);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (1001, 'GlobalConfig', true, 1001);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (1002, 'ServerStatus', true, 1002);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (1003, 'TableDetails', true, 1003);
