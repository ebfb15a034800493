/*
 * Tests adding and deleting custom request fields through the v3 API by calling
 * SDPAPIUtil.invokeAPI directly, as the API servlet does. Results are checked against the API's
 * JSON answers and against the database itself: the request category's FIELD_COUNT, the table
 * columns and foreign keys listed in information_schema. Each field a test creates is recorded in
 * added, and deleteAdded removes it after the test. A test that deletes a field itself must also
 * take its id out of that list. Persistence is started once for the class.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Custom fields added and deleted through the v3 API, as the API servlet calls it. */
class UDFListenerTest {

    /**
     * Ids of fields still to be deleted after the current test. Each test gets a fresh list
     * because the test instance is new.
     */
    private final List<Long> added = new ArrayList<>();

    @BeforeAll
    static void initPersistence() throws Exception {
        PersistenceInitializer.initializeDB(System.getProperty("server.home") + File.separator + "conf");
        PersistenceInitializer.initializeMickey(true);
    }

    @AfterEach
    void deleteAdded() {
        for (Long id : added) {
            // Errors from these deletes are not checked, so one failed cleanup does not stop the
            // rest.
            call(EntityOperation.DELETE, new JSONObject(), id, false);
        }
    }

    @Test
    void addsAndDeletesFieldsWithTheirColumns() throws Exception {
        long count = fieldCount();
        JSONObject text = addOne(field("Cost centre", "Single Line"));
        String column = text.getString("column_name");
        assertTrue(column.startsWith("UDF_CHAR"), column);
        assertEquals("Single Line " + column.substring(8), text.getString("admin_label"));
        assertEquals("WorkOrder_Fields", text.getString("table_name"));
        // A new field's column is added to both the live table and the archive table.
        assertTrue(hasColumn("WorkOrder_Fields", column) && hasColumn("ArchiveWorkOrder_Fields", column));
        JSONObject pick = addOne(field("Level", "Pick List"));
        assertTrue(pick.getString("column_name").startsWith("UDF_LONG"));
        // A newly added pick list field comes back inactive.
        assertTrue(pick.getBoolean("inactive"));
        assertEquals(count + 2, fieldCount());

        APIRequest delete = call(EntityOperation.DELETE, new JSONObject(), text.getLong("id"), false);
        // Taken out of added so that deleteAdded does not delete this field a second time.
        added.remove(Long.valueOf(text.getLong("id")));
        assertEquals(200, delete.result.getFinalHttpStatusCode(EntityOperation.DELETE));
        // Deleting the field drops its column from both tables.
        assertFalse(hasColumn("WorkOrder_Fields", column) || hasColumn("ArchiveWorkOrder_Fields", column));
        assertEquals(count + 1, fieldCount());
    }

    @Test
    void bulkAddIsAllOrNothingAndCountedOnce() throws Exception {
        long count = fieldCount();
        int columns = columnCount();
        // Passing true as the bulk flag with a udf_fields array adds both fields in one call.
        APIRequest bulk = call(EntityOperation.ADD, new JSONObject().put("udf_fields", new JSONArray()
                .put(field("A", "Single Line")).put(field("B", "Numeric"))), null, true);
        assertEquals(201, bulk.result.getFinalHttpStatusCode(EntityOperation.ADD));
        JSONArray fields = bulk.result.getResultJSON(EntityOperation.ADD).getJSONArray("udf_fields");
        for (int i = 0; i < 2; i++) {
            added.add(fields.getJSONObject(i).getLong("id"));
            assertTrue(hasColumn("WorkOrder_Fields", fields.getJSONObject(i).getString("column_name")));
        }
        assertEquals(count + 2, fieldCount());

        // The second field's type is unknown. The expected 400 with unchanged field and column
        // counts shows the valid Multi Line field is not kept either.
        APIRequest failed = call(EntityOperation.ADD, new JSONObject().put("udf_fields", new JSONArray()
                .put(field("C", "Multi Line")).put(field("D", "No Such Type"))), null, true);
        assertEquals(400, failed.result.getFinalHttpStatusCode(EntityOperation.ADD));
        assertEquals(count + 2, fieldCount());
        // columnCount covers only workorder_fields. Its rise by exactly 2 shows the failed bulk
        // add left no column behind.
        assertEquals(columns + 2, columnCount());
    }

    @Test
    void refusesUnknownCategoryAndFieldType() throws Exception {
        long count = fieldCount();
        JSONObject badCategory = field("X", "Single Line").put("category", new JSONObject().put("name", "nosuchcategory"));
        for (JSONObject input : new JSONObject[]{badCategory, field("X", "Spreadsheet")}) {
            APIRequest request = call(EntityOperation.ADD, new JSONObject().put("udf_field", input), null, false);
            assertEquals(400, request.result.getFinalHttpStatusCode(EntityOperation.ADD));
            JSONObject status = request.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
            assertEquals("failed", status.getString("status"));
            // Both refusals report status_code 4001 in the first message.
            assertEquals(4001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        }
        assertEquals(count, fieldCount());
    }

    @Test
    void nextFreeColumnFillsTheFirstGap() {
        // The three Color fields take three columns. Deleting the middle one leaves a gap that the
        // next field must reuse.
        JSONObject first = addOne(field("1", "Color"));
        JSONObject second = addOne(field("2", "Color"));
        addOne(field("3", "Color"));
        call(EntityOperation.DELETE, new JSONObject(), second.getLong("id"), false);
        added.remove(Long.valueOf(second.getLong("id")));
        JSONObject fourth = addOne(field("4", "Single Line"));
        // The Single Line field takes the freed column, not a new one. It is named after that
        // column's number but labelled with its own type.
        assertEquals(second.getString("column_name"), fourth.getString("column_name"));
        assertNotEquals(first.getString("column_name"), fourth.getString("column_name"));
        assertEquals("Single Line " + second.getString("column_name").substring(8), fourth.getString("admin_label"));
    }

    @Test
    void pickListColumnAndForeignKeyFollowWhatItHolds() throws Exception {
        EntityBeanObject bean = new EntityBeanObject();
        // The boolean argument decides the column type for a pick list: true gives VARCHAR(250),
        // false gives BIGINT.
        assertEquals("VARCHAR(250)", AdditionalFieldUtil.getCategoryInstance("request").getColumnDataType(bean, CustomFieldType.PICK_LIST, true, "WorkOrder_Fields"));
        assertEquals("BIGINT", AdditionalFieldUtil.getCategoryInstance("request").getColumnDataType(bean, CustomFieldType.PICK_LIST, false, "WorkOrder_Fields"));

        String options = addOne(field("Options", "Pick List")).getString("column_name");
        String users = addOne(field("User", "Pick List").put("reference_entity", new JSONObject().put("name", "user"))).getString("column_name");
        String text = addOne(field("Login", "Single Line").put("reference_entity", new JSONObject().put("name", "user"))).getString("column_name");
        // A plain pick list column references picklistvalues, a user pick list references aaauser,
        // and a single-line field that names a user reference gets no foreign key at all.
        assertEquals("picklistvalues", foreignKeyTarget(options));
        assertEquals("aaauser", foreignKeyTarget(users));
        assertNull(foreignKeyTarget(text));
    }

    @Test
    void additionalAttributesTakeTheColumnsInOrder() {
        JSONObject config = new JSONObject();
        for (String attribute : new String[]{"colour", "score", "weight", "icon"}) {
            config.put(attribute, new JSONObject());
        }
        JSONObject saved = addOne(field("Rated", "Pick List").put("options_additional_attribute_config", config))
                .getJSONObject("options_additional_attribute_config");
        Iterator<String> keys = saved.keys();
        // The first three keys, in the order saved.keys() yields them, are expected to hold
        // ADDITIONAL_ATTR1 to 3. The fourth attribute gets no column.
        for (int i = 1; i <= 3; i++) {
            assertEquals("ADDITIONAL_ATTR" + i, saved.getJSONObject(keys.next()).getString("column_name"));
        }
        assertFalse(saved.getJSONObject(keys.next()).has("column_name"));
    }

    @Test
    void usersAddedThroughTheApiGetDistinctIds() {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            APIRequest add = SDPAPIUtil.invokeAPI(APIRequest.getInstance(new InputData(new JSONObject()
                    .put("user", new JSONObject().put("name", "Requester " + i)), Entity.getByName("user"), null), null, false, EntityOperation.ADD));
            assertEquals(201, add.result.getFinalHttpStatusCode(EntityOperation.ADD));
            ids[i] = add.result.getResultJSON(EntityOperation.ADD).getJSONObject("user").getLong("id");
            // Each user is deleted right after its id is read. The check only needs the ids, which
            // must be positive and rising.
            SDPAPIUtil.invokeAPI(APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName("user"), ids[i]), null, false, EntityOperation.DELETE));
        }
        assertTrue(ids[0] > 0 && ids[1] > ids[0], ids[0] + ", " + ids[1]);
    }

    private static JSONObject field(String name, String type) {
        // Every field is put in the request category, which is the category fieldCount reads.
        return new JSONObject().put("display_name", name).put("field_type", type).put("category", new JSONObject().put("name", "request"));
    }

    private JSONObject addOne(JSONObject field) {
        APIRequest request = call(EntityOperation.ADD, new JSONObject().put("udf_field", field), null, false);
        JSONObject result = request.result.getResultJSON(EntityOperation.ADD);
        // The result JSON is passed as the failure message, so a refused add shows the API's
        // reason.
        assertEquals(201, request.result.getFinalHttpStatusCode(EntityOperation.ADD), result.toString());
        added.add(result.getJSONObject("udf_field").getLong("id"));
        return result.getJSONObject("udf_field");
    }

    private static APIRequest call(EntityOperation operation, JSONObject input, Long id, boolean bulk) {
        // The id is null for adds. The bulk flag tells the API to read the plural udf_fields key.
        return SDPAPIUtil.invokeAPI(APIRequest.getInstance(new InputData(input, Entity.getByName("udf_field"), id), null, bulk, operation));
    }

    private static long fieldCount() throws Exception {
        // Reads the request category's row that has no ENTITY_ID. If no such row exists, query
        // returns null and parseLong throws.
        return Long.parseLong(query("SELECT c.FIELD_COUNT FROM EntityCategoryConfig c JOIN EntityCategory e ON e.CATEGORYID = c.CATEGORY_ID WHERE e.NAME = ? AND c.ENTITY_ID IS NULL", "request"));
    }

    private static boolean hasColumn(String table, String column) throws Exception {
        // Both names are lower-cased before they are compared with information_schema, and a field
        // counts as present when any row comes back.
        return query("SELECT column_name FROM information_schema.columns WHERE table_name = ? AND column_name = ?", table.toLowerCase(), column.toLowerCase()) != null;
    }

    private static int columnCount() throws Exception {
        return Integer.parseInt(query("SELECT count(*) FROM information_schema.columns WHERE table_name = ?", "workorder_fields"));
    }

    private static String foreignKeyTarget(String column) throws Exception {
        // Joins key_column_usage to constraint_column_usage on the constraint name to find the
        // table a workorder_fields column references. It gives null when the column has no
        // constraint.
        return query("SELECT ccu.table_name FROM information_schema.key_column_usage k JOIN information_schema.constraint_column_usage ccu ON ccu.constraint_name = k.constraint_name"
                + " WHERE k.table_name = 'workorder_fields' AND k.column_name = ?", column.toLowerCase());
    }

    /**
     * Returns the first column of the first row as a string, or null when there are no rows. The
     * connection is handed back in finally even if the query fails.
     */
    private static String query(String sql, Object... params) throws Exception {
        Connection connection = RelationalAPI.getInstance().getConnection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } finally {
            RelationalAPI.getInstance().closeConnection(connection);
        }
    }
}
