-- Mail server tests. The mail servers, one row each: INCOMING (IMAP) and OUTGOING (SMTP), basic
-- authentication. The seed rows point at GreenMail on this machine, on its test ports (IMAP 3143, SMTP 3025),
-- with the user servicedesk/servicedesk (README, "Mail server tests"). TIMEOUT is in milliseconds.
CREATE TABLE MailServerSettings (
    SERVERID BIGINT NOT NULL PRIMARY KEY,
    DIRECTION VARCHAR(10) NOT NULL,
    SERVERTYPE VARCHAR(20) NOT NULL,
    AUTHTYPE VARCHAR(20) NOT NULL,
    HOSTNAME VARCHAR(250) NOT NULL,
    PORT INTEGER NOT NULL,
    USERNAME VARCHAR(250),
    PASSWORD VARCHAR(250),
    EMAILADDRESS VARCHAR(250) NOT NULL,
    TIMEOUT INTEGER NOT NULL
);
INSERT INTO MailServerSettings (SERVERID, DIRECTION, SERVERTYPE, AUTHTYPE, HOSTNAME, PORT, USERNAME, PASSWORD, EMAILADDRESS, TIMEOUT) VALUES (1, 'INCOMING', 'IMAP', 'basic', 'localhost', 3143, 'servicedesk', 'servicedesk', 'servicedesk@localhost', 10000);
INSERT INTO MailServerSettings (SERVERID, DIRECTION, SERVERTYPE, AUTHTYPE, HOSTNAME, PORT, USERNAME, PASSWORD, EMAILADDRESS, TIMEOUT) VALUES (2, 'OUTGOING', 'SMTP', 'basic', 'localhost', 3025, 'servicedesk', 'servicedesk', 'servicedesk@localhost', 10000);

-- The mail properties common to all servers: the error folder switch and the incoming mailbox's folder that
-- holds the mails that could not be processed.
CREATE TABLE CommonMailProperty (
    ERRORFOLDERENABLED BOOLEAN NOT NULL,
    ERRORFOLDERNAME VARCHAR(250) NOT NULL
);
INSERT INTO CommonMailProperty (ERRORFOLDERENABLED, ERRORFOLDERNAME) VALUES (true, 'ErrorMails');

-- One row an operation on the mail settings: DETAILS holds its parameters, OLDVALUE and NEWVALUE the values
-- it changed (JSON).
CREATE TABLE MailConfigHistory (
    HISTORYID BIGSERIAL PRIMARY KEY,
    OPERATION VARCHAR(50),
    MODULE VARCHAR(100),
    DETAILS TEXT,
    OLDVALUE TEXT,
    NEWVALUE TEXT,
    USERID BIGINT,
    CREATEDTIME BIGINT NOT NULL
);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (5001, 'MailServerSettings', true, 5001);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (5002, 'CommonMailProperty', true, 5002);
INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, CREATETABLE, TABLE_ORDER) VALUES (5003, 'MailConfigHistory', true, 5003);
