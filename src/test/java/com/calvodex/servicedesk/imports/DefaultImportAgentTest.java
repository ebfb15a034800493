/*
 * Drives the import agent and ImportServlet the way the import wizard does. It covers listing
 * fields, role checks, importing a spreadsheet, searching pick lists, rejecting requests, reusing
 * reference mappings, parsing dates and building input JSON. Records are made through the v3 add
 * API and recorded in created as entity/id pairs. cleanUp deletes them in reverse order, removes
 * the import history rows for the test file name and clears the thread context set by setUserId.
 * The sql helper reads results straight from the database to check what an import actually stored.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The import wizard's agent, driven as the import servlet drives it. */
class DefaultImportAgentTest {

    /**
     * Pairs of {entity name, id}, in creation order, so that cleanUp can delete dependants before
     * the records they belong to.
     */
    private final List<String[]> created = new ArrayList<>();

    @BeforeAll
    static void initPersistence() throws Exception {
        PersistenceInitializer.initializeDB(System.getProperty("server.home") + File.separator + "conf");
        PersistenceInitializer.initializeMickey(true);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Reverse order deletes requests before options and options before their fields. In
        // importsRowsAndWritesResults the order is two fields, option Low, option High, then two
        // requests, so cleanUp starts with the requests.
        for (int i = created.size() - 1; i >= 0; i--) {
            SDPAPIUtil.invokeAPI(APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName(created.get(i)[0]), Long.valueOf(created.get(i)[1])), 1L, false, EntityOperation.DELETE));
        }
        sql("DELETE FROM ImportHistory WHERE FILENAME = 'agent-test.xls'");
        // Clears the user set with setUserId so that one test's user does not carry over into the
        // next.
        ServiceDeskUtil.getInstance().clearThreadContext();
    }

    private long add(String entity, JSONObject record) throws Exception {
        APIRequest req = SDPAPIUtil.invokeAddAPI(entity, null, record, 1L, false, false, true, false, null, false, true);
        // The id is read from the answer's object named after the entity, for example "udf_field"
        // or "option".
        long id = req.result.getResultJSON(EntityOperation.ADD).getJSONObject(entity).getLong("id");
        created.add(new String[]{entity, String.valueOf(id)});
        return id;
    }

    /** The first column of the first row, or null for an update. */
    private static Object sql(String query, Object... params) throws Exception {
        Connection c = RelationalAPI.getInstance().getConnection();
        try (PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // execute returns false when the statement gives an update count rather than a result
            // set, as the DELETE in cleanUp does.
            if (!ps.execute()) {
                return null;
            }
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        } finally {
            RelationalAPI.getInstance().closeConnection(c);
        }
    }

    /** The new field's id and its name (the lower-case column name). */
    private String[] addField(String name, String type) throws Exception {
        long id = add("udf_field", new JSONObject().put("display_name", name).put("field_type", type).put("category", new JSONObject().put("name", "request")));
        // The column name is found in ColumnAliases by the field id and lower-cased, matching the
        // form the agent uses as a key.
        return new String[]{String.valueOf(id), ((String) sql("SELECT COLUMNNAME FROM ColumnAliases WHERE COLUMNALIASESID = ?", id)).toLowerCase()};
    }

    @Test
    void listsFieldsForTheWizard() throws Exception {
        ServiceDeskUtil.getInstance().setUserId(1L);
        String[] text = addField("Test room", "Single Line");
        String[] colour = addField("Test shade", "Color");
        DefaultImportAgent agent = new DefaultImportAgent("request");
        // subject is the mandatory field: a string, flagged mandatory.
        assertEquals(new JSONObject().put("name", "subject").put("type", "string").put("mandatory", true).toString(),
                agent.getMandatoryFields("request", null, null, false).getJSONObject("subject").toString());
        JSONObject others = agent.getModuleFieldForImport("request", null, null);
        assertTrue(others.getJSONObject("refered_field").has("status") && others.getJSONObject("datetime").has("created_time"));
        // The optional fields are grouped by kind, such as refered_field and datetime, and leave
        // out both the mandatory subject and the custom fields.
        assertFalse(others.toString().contains("subject") || others.toString().contains("udf_fields"));
        JSONObject udfs = new JSONObject(agent.getUdfFieldsForImport("request").toString());
        // Custom fields are grouped by field type and then keyed by lower-case column name.
        assertEquals("Test room", udfs.getJSONObject("Single Line").getJSONObject(text[1]).get("display_name"));
        // The Color field must not be listed under Color: either the group is missing or it lacks
        // this column.
        assertFalse(udfs.has("Color") && udfs.getJSONObject("Color").has(colour[1]));
    }

    @Test
    void wizardAndOperationsFollowTheRoles() throws Exception {
        DefaultImportAgent agent = new DefaultImportAgent("request");
        ServiceDeskUtil.getInstance().setUserId(1L);
        // User 1 may open the request wizard but not the problem wizard. User 2 may not open the
        // request wizard, yet is still authorised for ADD, and the agent reports no dynamic roles.
        assertTrue(agent.isAllowedToViewImportWizard("request", null, null));
        assertFalse(agent.isAllowedToViewImportWizard("problem", null, null));
        ServiceDeskUtil.getInstance().setUserId(2L);
        assertFalse(agent.isAllowedToViewImportWizard("request", null, null));
        assertTrue(agent.isAuthorizedForEntityOperation(EntityOperation.ADD, null, null, new JSONObject()));
        assertFalse(agent.getHasDynamicRolesForEntityOperations());
    }

    @Test
    void importsRowsAndWritesResults() throws Exception {
        String[] text = addField("Test room", "Single Line");
        String[] pick = addField("Test level", "Pick List");
        add("option", new JSONObject().put("name", "Low").put("field", new JSONObject().put("id", pick[0])));
        // After the header, four rows follow. Reference 91 appears twice, so its second row must
        // update the request made by its first. Row 93 has no subject. The option High does not
        // exist yet.
        String[][] rows = {{"Id", "Subject", "Status", "Requester", "Created", "Room", "Level"},
                {"91", "Mouse", "On Hold", "technician", "15/12/2026 09:30", "A1", "Low"},
                {"92", "Screen", "Open", "administrator", "16/12/2026 10:00", "B2", "High"},
                {"91", "Mouse again", "Resolved", "administrator", "", "C3", "High"},
                {"93", "", "Open", "administrator", "", "D4", "Low"}};
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("Requests", 0);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                sheet.addCell(new Label(c, r, rows[r][c]));
            }
        }
        book.write();
        book.close();
        // With addReferEntityIfNotExists set, the missing High option is created during the import
        // instead of failing its row.
        JSONObject input = new JSONObject("{'import_module':'request','addReferEntityIfNotExists':true,'mappings':{'id':'Id','subject':'Subject',"
                + "'status':'Status','requester':'Requester','created_time':'Created','date_format':'dd/MM/yyyy','time_format':'HH:mm',"
                + "'udf_fields':{'" + text[1] + "':'Room','" + pick[1] + "':'Level'}}}");

        // The answer gives counts, the path of a result workbook, and the import history id.
        JSONObject answer = ImportServlet.importFile(new DefaultImportAgent("request"), new ByteArrayInputStream(xls.toByteArray()), "agent-test.xls", input, 1L);
        File results = new File(answer.getString("result_file"));
        Workbook resultBook = Workbook.getWorkbook(results);
        Sheet success = resultBook.getSheet(0);
        Sheet failed = resultBook.getSheet(1);
        long mouse = Long.parseLong(success.getCell(1, 1).getContents());
        // Registered after Low, so cleanUp deletes this new High option after both requests but
        // before its field.
        created.add(new String[]{"option", String.valueOf(sql("SELECT PickListID FROM PickListValues WHERE NAME = 'High' AND FIELD_ID = ?", Long.valueOf(pick[0])))});
        created.add(new String[]{"request", String.valueOf(mouse)});
        created.add(new String[]{"request", success.getCell(1, 2).getContents()});
        // Rows 91 and 92 add requests, the second 91 row updates, and row 93 fails: 2 added, 1
        // updated, 1 failed.
        assertEquals("2 1 1", answer.get("added") + " " + answer.get("updated") + " " + answer.get("failed"));
        assertEquals("Reference ID|Entity ID|Entity|Operation", String.join("|", success.getCell(0, 0).getContents(),
                success.getCell(1, 0).getContents(), success.getCell(2, 0).getContents(), success.getCell(3, 0).getContents()));
        // Row 3 of the success sheet is the second 91 row. It reports the id of the request
        // created for the first 91 row, with operation UPDATE.
        assertEquals("91|" + mouse + "|request|UPDATE", String.join("|", success.getCell(0, 3).getContents(),
                success.getCell(1, 3).getContents(), success.getCell(2, 3).getContents(), success.getCell(3, 3).getContents()));
        // On the failure sheet the reason is in column 0 and the reference id in column 1.
        assertEquals("Mandatory field subject is missing", failed.getCell(0, 1).getContents());
        assertEquals("93", failed.getCell(1, 1).getContents());
        resultBook.close();
        // Removes the directory that holds the result file, not just the file.
        FileUtils.deleteDirectory(results.getParentFile());

        // The update changed title, status, room and level. The blank created time left the first
        // row's value in place, and "administrator" resolved to requester id 1.
        assertEquals("Mouse again|Resolved|1|C3|High|" + new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("15/12/2026 09:30").getTime(),
                sql("SELECT w.TITLE || '|' || s.STATUSNAME || '|' || w.REQUESTERID || '|' || f." + text[1] + " || '|' || p.NAME || '|' || w.CREATEDTIME"
                        + " FROM WorkOrder w JOIN StatusDefinition s ON s.STATUSID = w.STATUSID JOIN WorkOrder_Fields f ON f.WORKORDERID = w.WORKORDERID"
                        + " JOIN PickListValues p ON p.PickListID = f." + pick[1] + " WHERE w.WORKORDERID = ?", mouse));
        // Only the two added records are mapped. The update reuses 91's mapping instead of adding
        // a new one.
        assertEquals(2L, sql("SELECT COUNT(*) FROM ImportIDMappings WHERE IMPORTHISTORYID = ?", answer.getLong("import_history_id")));
    }

    @Test
    void optionsAreSearchedOnlyInTheMappedPickList() throws Exception {
        String[] level = addField("Test level", "Pick List");
        String[] impact = addField("Test impact", "Pick List");
        // Urgent exists only in the impact list, so finding it while pre-processing a level value
        // would be wrong.
        add("option", new JSONObject().put("name", "Urgent").put("field", new JSONObject().put("id", impact[0])));
        DefaultImportAgent agent = new DefaultImportAgent("request");
        agent.initialise(new JSONObject("{'import_module':'request','addReferEntityIfNotExists':true}"), 1L);
        agent.setEntity(Entity.getByName("request"));
        agent.preProcessDataBeforeImport("request", new JSONObject().put("udf_fields", new JSONObject().put(level[1], new JSONObject().put("name", "Urgent"))), EntityOperation.ADD, null, null);
        // Asserting on FIELD_ID shows a new Urgent option was made in the level list.
        Object option = sql("SELECT PickListID FROM PickListValues WHERE NAME = 'Urgent' AND FIELD_ID = ?", Long.valueOf(level[0]));
        assertNotNull(option);
        created.add(new String[]{"option", String.valueOf(option)});
    }

    @Test
    void refusesAnEntityOutsideTheModule() throws Exception {
        ServiceDeskUtil.getInstance().setUserId(1L);
        byte[] input = "{'import_module':'request','entity':'status'}".getBytes();
        // The proxy returns the JSON bytes for getInputStream and null for every other method.
        Part part = (Part) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Part.class},
                (p, m, a) -> "getInputStream".equals(m.getName()) ? new ByteArrayInputStream(input) : null);
        // The request returns the part only for getPart("input_data").
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (p, m, a) -> "getPart".equals(m.getName()) && "input_data".equals(a[0]) ? part : null);
        int[] status = {200};
        StringWriter answer = new StringWriter();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> {
            // Records the code passed to setStatus and keeps the last value for every other call.
            // Output written to the writer is collected in answer.
            status[0] = "setStatus".equals(m.getName()) ? (Integer) a[0] : status[0];
            return "getWriter".equals(m.getName()) ? new PrintWriter(answer) : null;
        });
        new ImportServlet().doPost(request, response);
        // status is not part of the request module, so the servlet refuses with 403 and
        // {"allowed":false}.
        assertEquals("403 {\"allowed\":false}", status[0] + " " + answer);
    }

    @Test
    void staleMappingIsDeletedAndTheNextOneTried() throws Exception {
        long id = add("request", new JSONObject().put("subject", "Mapped"));
        long history = ImportUtil.getInstance().addImportHistory("request", "agent-test.xls", 1L);
        // Maps reference 4242 to Long.MAX_VALUE, an id with no request behind it, ahead of a
        // mapping to a real request.
        ImportUtil.getInstance().addReferenceToDB(Long.MAX_VALUE, 4242L, "request", history);
        ImportUtil.getInstance().addReferenceToDB(id, 4242L, "request", history);
        DefaultImportAgent agent = new DefaultImportAgent("request");
        agent.initialise(new JSONObject(), 1L);
        // The stale mapping is removed and the real id returned, which leaves a single mapping for
        // 4242.
        assertEquals(id, agent.checkReferenceAndReturnId(4242L, "request", 1L));
        assertEquals(1L, sql("SELECT COUNT(*) FROM ImportIDMappings WHERE INPUTID = 4242"));
        // Reference 0 has no mapping, so the result is null.
        assertNull(agent.checkReferenceAndReturnId(0L, "request", 1L));
    }

    @Test
    void readsDatesInTheChosenFormat() throws Exception {
        DefaultImportAgent agent = new DefaultImportAgent("request");
        agent.initialise(new JSONObject("{'mappings':{'date_format':'dd/MM/yyyy','time_format':'HH:mm'}}"), 1L);
        assertEquals("dd/MM/yyyy", agent.getDateTimeFormat(false));
        // getDate uses only the date format. getDateTime joins the date and time formats, and a
        // plain number such as 12345 is taken as the millisecond value itself.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("15/12/2026").getTime(), agent.getDate("15/12/2026", 5L));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("15/12/2026 09:30").getTime(), agent.getDateTime("15/12/2026 09:30", 5L));
        assertEquals(12345L, agent.getDateTime("12345", 5L));
        // Placeholders, zero, blank text and a date in another pattern all fall back to the given
        // default, 5.
        for (String none : new String[]{"-", "Not Assigned", "0", " ", "15-12-2026"}) {
            assertEquals(5L, agent.getDate(none, 5L));
        }
        // Without mappings the date format defaults to yyyy-MM-dd.
        assertEquals("yyyy-MM-dd", new DefaultImportAgent("request").getDateTimeFormat(false));
    }

    @Test
    void groupedFieldsShareTheirHolder() throws Exception {
        DefaultImportAgent agent = new DefaultImportAgent("request");
        JSONObject input = new JSONObject();
        // Both fields name group g, so their values go into one shared g object rather than
        // sitting at the top level.
        for (String name : new String[]{"a", "b"}) {
            agent.constructInputJsonFromMappings(input, name + "1", new DynamicField(name, Entity.getByName("request"),
                    new JSONObject().put("type", "string").put("group", "g"), 1L, "Single Line", name));
        }
        assertEquals("{\"g\":{\"a\":\"a1\",\"b\":\"b1\"}}", input.toString());
    }

    @Test
    void searchesByTheUniqueField() {
        DefaultImportAgent agent = new DefaultImportAgent("request");
        // A status record is searched by name when a name is given. An empty record gives null,
        // and a request gives null even with a subject.
        assertEquals("name", agent.getRuleToSearchEntity(Entity.getByName("status"), new JSONObject().put("name", "Open")).getString("field"));
        assertNull(agent.getRuleToSearchEntity(Entity.getByName("status"), new JSONObject()));
        assertNull(agent.getRuleToSearchEntity(Entity.getByName("request"), new JSONObject().put("subject", "x")));
    }
}
