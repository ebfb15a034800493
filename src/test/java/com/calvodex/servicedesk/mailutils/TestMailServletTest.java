/*
 * Drives TestMailServlet's doGet and doPost directly, using proxy-built request and response
 * objects, against a GreenMail server with one mailbox account and the database set up by
 * initializeDB. Each test picks a command parameter and an administrator flag through call. It
 * then checks the JSON written to the response writer, the bytes written to the output stream, or
 * the status passed to sendError. Tests that change database rows restore them in a finally block,
 * because the database persists across tests while the mail server is fresh for each one.
 */
package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.zip.ZipInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** TestMailServlet against GreenMail on the ports of the seeded mail settings (IMAP 3143, SMTP 3025; POP3 3110). */
class TestMailServletTest {

    /**
     * The extension has a per-test lifecycle by default, so a test that stops the server or fills
     * folders still leaves the next test a running, empty server. The single configured account
     * owns both the INBOX and the ErrorMails folder used below.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_POP3_IMAP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("servicedesk@localhost", "servicedesk", "servicedesk"));

    /**
     * Expected texts come from the English bundle, which matches the Locale.ENGLISH that every
     * proxied request reports.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ApplicationResources", Locale.ENGLISH);
    /**
     * One instance is shared by all tests, and no init method is called on it in this class.
     */
    private static final TestMailServlet SERVLET = new TestMailServlet();
    /**
     * Epoch milliseconds taken once setup is done; removeHistory compares CREATEDTIME against it.
     */
    private static long started;

    @BeforeAll
    static void initializeDB() throws Exception {
        // Passes the conf directory under the server.home system property, so that property must
        // be set for the test run.
        PersistenceInitializer.initializeDB(System.getProperty("server.home") + "/conf");
        PersistenceInitializer.initializeMickey(true);
        started = System.currentTimeMillis();
    }

    @AfterAll
    static void removeHistory() throws Exception {
        // Deletes only rows with CREATEDTIME at or after the start time, so history written during
        // this run goes and earlier rows stay.
        sql("DELETE FROM MailConfigHistory WHERE CREATEDTIME >= ?", started);
    }

    @Test
    void fetchSampleMailAnswersTheNewestMail() throws Exception {
        // Two mails are delivered over SMTP in order, and the later one must be answered, so the
        // servlet has to pick the newest rather than the first.
        GreenMailUtil.sendTextEmail("servicedesk@localhost", "someone@localhost", "first", "one", ServerSetupTest.SMTP);
        GreenMailUtil.sendTextEmail("servicedesk@localhost", "someone@localhost", "second", "two", ServerSetupTest.SMTP);
        JSONObject answer = call(false, true, "command", "fetchSampleMail").json();
        assertEquals("success", answer.getJSONObject("response_status").getString("status"));
        assertEquals("second", answer.getJSONObject("samplemail").getString("subject"));
        // Trimmed because the delivered text body can end with line breaks.
        assertEquals("two", answer.getJSONObject("samplemail").getString("content").trim());
    }

    @Test
    void fetchSampleMailMapsEmptyUnconfiguredAndUnreachableServers() throws Exception {
        // An empty mailbox still counts as success and carries the empty-mailbox text in message.
        JSONObject empty = status(call(false, true, "command", "fetchSampleMail"));
        assertEquals("success", empty.getString("status"));
        assertEquals(BUNDLE.getString("sdp.admin.testmail.mailbox.empty"), empty.getString("message"));
        // Asking for POP3 fails with the no-mail-server text in detail, because the seeded
        // incoming server is IMAP.
        JSONObject notConfigured = status(call(false, true, "command", "fetchSampleMail", "mailServer", "POP3"));
        assertEquals("failure", notConfigured.getString("status"));
        assertEquals(BUNDLE.getString("sdp.admin.testmail.nomailserver"), notConfigured.getString("detail"));
        // With GreenMail stopped, the next fetch becomes a connection failure naming the seeded
        // IMAP host and port.
        greenMail.stop();
        JSONObject unreachable = status(call(false, true, "command", "fetchSampleMail"));
        assertEquals("failure", unreachable.getString("status"));
        assertTrue(unreachable.getString("detail").startsWith("Unable to connect to localhost:3143"));
    }

    @Test
    void fetchSampleMailReadsACalendarPartInItsCharset() throws Exception {
        // Stored straight into the INBOX instead of sent over SMTP, so the calendar part keeps its
        // declared charset and quoted-printable encoding. The servlet must undo both to produce
        // the accented summary the assertion expects.
        storeInInbox("Subject: meeting\r\nContent-Type: text/calendar; charset=UTF-8; method=REQUEST\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "BEGIN:VCALENDAR\r\nSUMMARY:R=C3=A9union\r\nEND:VCALENDAR\r\n");
        JSONObject mail = call(false, true, "command", "fetchSampleMail").json().getJSONObject("samplemail");
        assertEquals("meeting", mail.getString("subject"));
        assertTrue(mail.getString("content").contains("SUMMARY:R\u00e9union"));
    }

    @Test
    void fetchSampleMailAnswersAnErrorTheServerRaisesAfterConnecting() throws Exception {
        // The header names a boundary that never appears in the body, so the connection succeeds
        // and reading the message fails. This failure is reported in message, not in the detail
        // used for connection errors.
        storeInInbox("Subject: broken\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\nno parts\r\n");
        JSONObject failed = status(call(false, true, "command", "fetchSampleMail"));
        assertEquals("failure", failed.getString("status"));
        assertEquals(BUNDLE.getString("sdp.admin.testmail.incoming.failed"), failed.getString("message"));
    }

    @Test
    void sendSampleMailDeliversToTheAddress() throws Exception {
        // An administrator's POST must put exactly one message with the fixed subject into
        // GreenMail, addressed to the given recipient.
        JSONObject answer = status(call(true, true, "command", "sendSampleMail", "testMailAddress", "someone@localhost"));
        assertEquals("success", answer.getString("status"));
        assertEquals(1, greenMail.getReceivedMessages().length);
        assertEquals("Test mail from the service desk", greenMail.getReceivedMessages()[0].getSubject());
        assertEquals("someone@localhost", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    void sendSampleMailRefusesEmptyAddressUnknownAccountAndNonAdministrators() throws Exception {
        // Each of the three refusals must stop before sending, which the zero received-messages
        // check at the end confirms.
        JSONObject empty = status(call(true, true, "command", "sendSampleMail", "testMailAddress", ""));
        assertEquals(BUNDLE.getString("sdp.admin.testmail.invalidto"), empty.getString("detail"));
        // Naming accountId 1 is refused with the no-mail-server detail even though the address is
        // valid.
        JSONObject incomingAccount = status(call(true, true, "command", "sendSampleMail", "testMailAddress", "someone@localhost", "accountId", "1"));
        assertEquals(BUNDLE.getString("sdp.admin.testmail.nomailserver"), incomingAccount.getString("detail"));
        // A technician is turned away with 403 through sendError, so no JSON is parsed.
        assertEquals(403, call(true, false, "command", "sendSampleMail", "testMailAddress", "someone@localhost").status);
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void getCommandsButThePendingCountNeedTheAdministratorRole() throws Exception {
        // Run by a technician over GET; each administrative command must end in sendError with
        // 403.
        for (String command : new String[]{"fetchSampleMail", "moveMails", "getErrorMailZip"}) {
            assertEquals(403, call(false, false, "command", command).status);
        }
        // getPendingCount is the one GET command here open to non-administrators, and it answers
        // JSON with an inbox status.
        assertEquals("success", call(false, false, "command", "getPendingCount").json().getJSONObject("inbox").getString("status"));
    }

    @Test
    void pendingCountAnswersInboxAndErrorFolderCounts() throws Exception {
        // One mail reaches the INBOX over SMTP while two are stored directly in ErrorMails, so the
        // two counts (1 and 2) can be told apart.
        GreenMailUtil.sendTextEmail("servicedesk@localhost", "someone@localhost", "pending", "one", ServerSetupTest.SMTP);
        fillErrorFolder(2);
        JSONObject answer = call(false, true, "command", "getPendingCount").json();
        assertEquals(1, answer.getJSONObject("inbox").getInt("pendingCount"));
        assertEquals(2, answer.getJSONObject("errorFolder").getInt("errorMailsCount"));
    }

    @Test
    void pendingCountReportsMissingErrorFolderAndUnreachableServer() throws Exception {
        // Without an ErrorMails folder the inbox part still succeeds and only the errorFolder part
        // fails.
        JSONObject answer = call(false, true, "command", "getPendingCount").json();
        assertEquals("success", answer.getJSONObject("inbox").getString("status"));
        assertEquals("failure", answer.getJSONObject("errorFolder").getString("status"));
        // Once the server is down, the inbox part fails and the errorFolder key is missing
        // altogether, not reported as a failure.
        greenMail.stop();
        answer = call(false, true, "command", "getPendingCount").json();
        assertEquals("failure", answer.getJSONObject("inbox").getString("status"));
        assertFalse(answer.has("errorFolder"));
    }

    @Test
    void pendingCountFromAPop3ServerAnswersTheInboxCount() throws Exception {
        GreenMailUtil.sendTextEmail("servicedesk@localhost", "someone@localhost", "first", "one", ServerSetupTest.SMTP);
        GreenMailUtil.sendTextEmail("servicedesk@localhost", "someone@localhost", "second", "two", ServerSetupTest.SMTP);
        // Switches the seeded incoming row to POP3 on GreenMail's POP3 port. The finally block
        // restores IMAP and its port because database changes outlive the test.
        String incoming = "UPDATE MailServerSettings SET SERVERTYPE = ?, PORT = ? WHERE DIRECTION = 'INCOMING'";
        sql(incoming, "POP3", ServerSetupTest.POP3.getPort());
        try {
            assertEquals(2, call(false, true, "command", "getPendingCount").json().getJSONObject("inbox").getInt("pendingCount"));
        } finally {
            sql(incoming, "IMAP", ServerSetupTest.IMAP.getPort());
        }
    }

    @Test
    void moveMailsMovesTheErrorFolderToTheInboxUntilItIsEmpty() throws Exception {
        // Both stored messages must land in the INBOX and leave no undeleted message in
        // ErrorMails. A second call then finds the folder empty and answers info with the
        // move.info.1 text.
        MailFolder errorFolder = fillErrorFolder(2);
        JSONObject answer = call(false, true, "command", "moveMails").json();
        assertEquals("success", answer.getString("status"));
        assertEquals(2, answer.getJSONObject("count").getInt("movedCount"));
        assertEquals(2, greenMail.getManagers().getImapHostManager().getInbox(errorFolderUser()).getMessageCount());
        assertEquals(0, errorFolder.getNonDeletedMessages().size());
        JSONObject again = call(false, true, "command", "moveMails").json();
        assertEquals("info", again.getString("status"));
        assertEquals(BUNDLE.getString("mail.error.folder.move.info.1"), again.getString("message"));
    }

    @Test
    void moveMailsMapsMissingAndDisabledErrorFolder() throws Exception {
        // No ErrorMails folder exists in this test, so the move reports the folder as
        // inaccessible.
        JSONObject missing = call(false, true, "command", "moveMails").json();
        assertEquals(BUNDLE.getString("mail.error.folder.move.failure.inaccessible"), missing.getString("message"));
        // Turning the flag off in CommonMailProperty switches the answer to the failure.1 text;
        // finally turns it back on so later tests see it enabled.
        sql("UPDATE CommonMailProperty SET ERRORFOLDERENABLED = ?", false);
        try {
            JSONObject disabled = call(false, true, "command", "moveMails").json();
            assertEquals(BUNDLE.getString("mail.error.folder.move.failure.1"), disabled.getString("message"));
        } finally {
            sql("UPDATE CommonMailProperty SET ERRORFOLDERENABLED = ?", true);
        }
    }

    @Test
    void errorMailZipDownloadsTheErrorMailFiles() throws Exception {
        // With no error mail file present, the command answers JSON with info status instead of a
        // zip.
        assertEquals("info", call(false, true, "command", "getErrorMailZip").json().getString("status"));
        File errorMail = new File(System.getProperty("server.home"), "errormails/failed-test.eml");
        // The errormails directory must already exist under server.home, since writeString creates
        // no directories. The file is deleted in finally so the empty case above holds on later
        // runs.
        Files.writeString(errorMail.toPath(), "Subject: failed\r\n\r\nbody\r\n");
        try {
            Answer answer = call(false, true, "command", "getErrorMailZip");
            // The zip is written to the output stream, not the writer, so it is read from the
            // bytes buffer.
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(answer.bytes.toByteArray()));
            assertEquals("failed-test.eml", zip.getNextEntry().getName());
        } finally {
            errorMail.delete();
        }
    }

    @Test
    void otherCommandsAreNotSupported() throws Exception {
        String notSupported = BUNDLE.getString("sdp.api.errormessage.operation.notsupported");
        // deleteMails is unknown, and fetchSampleMail is refused over POST, so each command is
        // bound to its HTTP method.
        assertEquals(notSupported, status(call(false, true, "command", "deleteMails")).getString("message"));
        assertEquals(notSupported, status(call(true, true, "command", "fetchSampleMail")).getString("message"));
    }

    /**
     * Puts raw MIME text into the account's INBOX without SMTP, so headers stay exactly as
     * written.
     */
    private static void storeInInbox(String mail) throws Exception {
        greenMail.getManagers().getImapHostManager().getInbox(errorFolderUser()).store(GreenMailUtil.newMimeMessage(mail));
    }

    private static MailFolder fillErrorFolder(int count) throws Exception {
        // Creates the ErrorMails folder and stores count text mails in it; each test here calls it
        // at most once.
        MailFolder folder = greenMail.getManagers().getImapHostManager().createMailbox(errorFolderUser(), "ErrorMails");
        for (int i = 0; i < count; i++) {
            folder.store(GreenMailUtil.createTextEmail("servicedesk@localhost", "someone@localhost", "failed " + i, "body", ServerSetupTest.SMTP));
        }
        return folder;
    }

    private static com.icegreen.greenmail.user.GreenMailUser errorFolderUser() {
        return greenMail.getUserManager().getUser("servicedesk");
    }

    /**
     * Only answers written as JSON to the writer carry this response_status object.
     */
    private static JSONObject status(Answer answer) {
        return answer.json().getJSONObject("response_status");
    }

    /**
     * Captures what the servlet produced. status starts at 200 and changes only through sendError;
     * text holds the writer output and bytes holds the output-stream output.
     */
    private static final class Answer {
        int status = 200;
        final StringWriter text = new StringWriter();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Parses the writer output, so it throws when the servlet wrote nothing there, as after
         * sendError or a zip download.
         */
        JSONObject json() {
            return new JSONObject(text.toString());
        }
    }

    /** Calls the servlet with a request of the parameters (name, value, ...) by an administrator or a technician. */
    private static Answer call(boolean post, boolean admin, String... params) throws Exception {
        // params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        // getParameter answers null for names not given, and isUserInRole is true only for SDAdmin
        // when admin is set. Every other method gets null, which Proxy turns into a
        // NullPointerException if the method returns a primitive.
        HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> switch (method) {
            case "getParameter" -> parameters.get(args[0]);
            case "isUserInRole" -> admin && "SDAdmin".equals(args[0]);
            case "getLocale" -> Locale.ENGLISH;
            case "getProtocol" -> "HTTP/1.1";
            default -> null;
        });
        Answer answer = new Answer();
        // Autoflush acts only on println, so the writer is flushed again once the servlet returns.
        PrintWriter writer = new PrintWriter(answer.text, true);
        // Collects binary output such as the zip; it always reports ready and ignores any write
        // listener.
        ServletOutputStream out = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }

            public void write(int b) {
                answer.bytes.write(b);
            }
        };
        // Only the writer, the output stream and sendError are wired, and setters like
        // setContentType silently do nothing. Both sendError overloads reach the same case because
        // dispatch is by name, and args[0] is the status in each.
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> switch (method) {
            case "getWriter" -> writer;
            case "getOutputStream" -> out;
            case "sendError" -> answer.status = (Integer) args[0];
            default -> null;
        });
        // post selects doPost, otherwise doGet, so a test can show that a command is refused on
        // the other method.
        if (post) {
            SERVLET.doPost(request, response);
        } else {
            SERVLET.doGet(request, response);
        }
        writer.flush();
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> handler) {
        // Dispatches by method name alone, ignoring parameter types and the proxy argument; Object
        // methods such as toString also reach the handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> handler.apply(method.getName(), args));
    }

    private static void sql(String sql, Object... values) throws Exception {
        // Borrows a connection from RelationalAPI and returns it through closeConnection in
        // finally, even when the update fails. Values bind to placeholders in order from index 1.
        Connection connection = RelationalAPI.getInstance().getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } finally {
            RelationalAPI.getInstance().closeConnection(connection);
        }
    }
}
