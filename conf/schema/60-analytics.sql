-- The analytics integration's settings (CATEGORY, PARAMETER, PARAMVALUE). The table is created
-- here; its rows below are laid in the same run.
-- ZROPInfo: the analytics server, here the stand-in started with
-- `java -cp target/classes standin.AnalyticsServer 8444` (see the README).
-- UploadTool: the folder holding zreports/uploadtool (relative to the server home) and the tables
-- each upload sends.
CREATE TABLE ZReportsConfiguration (
    CATEGORY VARCHAR(100) NOT NULL,
    PARAMETER VARCHAR(100) NOT NULL,
    PARAMVALUE VARCHAR(4000)
);
CREATE INDEX ZReportsConfiguration_CAT_PARAM_IDX ON ZReportsConfiguration (CATEGORY, PARAMETER);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (6001, 'ZReportsConfiguration', true, 6001);
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZROPInfo', 'URL', 'https://localhost:8444');
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZROPInfo', 'ACCOUNTSURL', 'https://localhost:8444/iam');
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZROPInfo', 'ZROP', 'true');
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ZRConfig', 'EveryDay', 'None');
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UploadTool', 'ZREPORTS_HOME', 'stubs');
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('UploadTool', 'TABLES', 'WorkOrder,WorkOrder_Fields');
INSERT INTO ZReportsConfiguration (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Banner', 'showOauthAABanner', 'true');
