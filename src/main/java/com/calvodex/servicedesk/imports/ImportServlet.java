/*
 * Serves the import wizard over HTTP and runs an import. Both doGet and doPost first check that
 * the user may open the wizard and that the entity belongs to the module, and answer 403
 * otherwise. doPost hands the upload to importFile, which reads the workbook into memory, opens an
 * ImportHistory row and stores the upload. It then runs each data row through the agent: build the
 * input, choose add or update, authorise, call the API and record the result. A failed row goes to
 * the failure tab of Results.xls without stopping the import, and the counts are written back to
 * the history row at the end.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

/**
 * The import wizard's server side. GET with action=wizard says whether the signed-in user may open the
 * wizard of a module, GET with action=fields gives the fields a spreadsheet can map to, and a multipart
 * POST (part "file": the .xls, part "input_data": the wizard's JSON) imports the first sheet row by row
 * through the module's agent and answers with the counts and the path of Results.xls.
 */
public class ImportServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ImportServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Missing parameters default to the module request and to the module's own entity. A
        // non-numeric parent_entity_id throws NumberFormatException here, before the try, so it is
        // not answered as JSON.
        String module = request.getParameter("module") != null ? request.getParameter("module") : "request";
        String entityName = request.getParameter("entity") != null ? request.getParameter("entity") : module;
        String parentEntity = request.getParameter("parent_entity");
        Long parentEntityId = request.getParameter("parent_entity_id") != null ? Long.valueOf(request.getParameter("parent_entity_id")) : null;
        DefaultImportAgent agent = new DefaultImportAgent(module);
        JSONObject result = new JSONObject();
        try {
            // Both checks must pass; isModuleEntity is skipped when the first check already
            // refuses.
            boolean allowed = agent.isAllowedToViewImportWizard(module, parentEntity, parentEntityId) && isModuleEntity(agent, module, entityName);
            // action=fields without permission falls to the else branch and answers allowed false
            // with 403, so the field lists are given only to allowed users.
            if ("fields".equals(request.getParameter("action")) && allowed) {
                result.put("mandatory_fields", agent.getMandatoryFields(entityName, parentEntity, parentEntityId, false));
                result.put("fields", agent.getModuleFieldForImport(entityName, parentEntity, parentEntityId));
                result.put("udf_fields", agent.getUdfFieldsForImport(entityName));
            } else {
                result.put("allowed", allowed);
                if (allowed) {
                    result.put("module_display_name", agent.getModuleDisplayName(new SDResourceBundle(request)));
                } else {
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result.put("error", String.valueOf(e.getMessage()));
        }
        writeJSON(response, result);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject result;
        try {
            Part filePart = request.getPart("file");
            // A missing input_data part makes getPart return null, and the NullPointerException
            // that follows is answered below with 400.
            JSONObject inputFromClient = new JSONObject(new String(request.getPart("input_data").getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            String module = inputFromClient.optString("import_module", "request");
            DefaultImportAgent agent = new DefaultImportAgent(module);
            // Makes the same two checks as doGet, but takes the module, parent and entity from the
            // JSON body instead of the query parameters.
            if (!agent.isAllowedToViewImportWizard(module, inputFromClient.optString("parent_entity", null), parentEntityId(inputFromClient))
                    || !isModuleEntity(agent, module, inputFromClient.optString("entity", module))) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                writeJSON(response, new JSONObject().put("allowed", false));
                // Returning here keeps the 403 answer as the only one written.
                return;
            }
            try (InputStream in = filePart.getInputStream()) {
                // getName keeps only the last path segment of the submitted name, so dir/sub/a.xls
                // gives a.xls and the copy lands directly in the upload folder.
                result = importFile(agent, in, new File(filePart.getSubmittedFileName()).getName(), inputFromClient, ServiceDeskUtil.getInstance().getUserId());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error has occurred.", e);
            // Failures outside the row loop answer 400; failures of single rows are caught inside
            // importFile and only counted.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            result = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        writeJSON(response, result);
    }

    /**
     * Only the module's own entity and the entities imported with it can be imported.
     */
    private static boolean isModuleEntity(DefaultImportAgent agent, String module, String entityName) throws Exception {
        // The list is built from the module, not from the entity, so it holds the module and,
        // recursively, every entity configured as associated with it.
        return agent.getEntitiesToImportWith(new ArrayList<>(), module, module).contains(entityName);
    }

    private static Long parentEntityId(JSONObject inputFromClient) {
        // A non-numeric value makes getLong throw JSONException, which doPost answers with 400.
        return inputFromClient.has("parent_entity_id") ? inputFromClient.getLong("parent_entity_id") : null;
    }

    /**
     * Imports the first sheet of the workbook: row 0 holds the headers, every later row one record.
     * A row that fails is written to the failure tab and the next row goes on.
     */
    static JSONObject importFile(DefaultImportAgent agent, InputStream xls, String fileName, JSONObject inputFromClient, Long userId) throws Exception {
        String module = inputFromClient.optString("import_module", "request");
        String entityName = inputFromClient.optString("entity", module);
        String parentEntity = inputFromClient.optString("parent_entity", null);
        Long parentEntityId = parentEntityId(inputFromClient);
        Entity entity = Entity.getByName(entityName);
        // The agent is initialised and given the entity before any of its row methods run.
        agent.initialise(inputFromClient, userId);
        agent.setEntity(entity);

        // The upload is read fully into memory so that the same bytes are both parsed and saved to
        // disk.
        byte[] upload = xls.readAllBytes();
        Workbook inputBook = Workbook.getWorkbook(new ByteArrayInputStream(upload));
        // The history row is opened only after the workbook parses, so a file that is not a
        // readable .xls throws above and leaves no history row. The new row's id names the
        // import's folder.
        Long importHistoryId = ImportUtil.getInstance().addImportHistory(module, fileName, userId);
        File importDir = new File(SDDataManager.getInstance().getRootDir(), ImportUtil.getConfig(module, "upload_to") + File.separator + importHistoryId);
        // the upload is kept in a folder of its own, apart from Results.xls
        File uploadDir = new File(importDir, "upload");
        // mkdirs also creates importDir, where Results.xls is written.
        uploadDir.mkdirs();
        Files.write(new File(uploadDir, fileName).toPath(), upload);

        Properties mappings = new Properties();
        JSONObject clientMappings = inputFromClient.optJSONObject("mappings");
        if (clientMappings != null) {
            // Each mapping value is stored as its toString, so a nested JSON value becomes its
            // JSON text.
            for (Iterator<String> keys = clientMappings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mappings.setProperty(key, clientMappings.get(key).toString());
            }
        }

        int added = 0, updated = 0, failed = 0;
        WritableWorkbook resultBook = null;
        try {
            Sheet sheet = inputBook.getSheet(0);
            // The header row's width, taken from the sheet's column count, fixes how many cells
            // every later row gives.
            Vector headers = readRow(sheet, 0, sheet.getColumns());
            ArrayList<String> entityList = agent.getEntitiesToImportWith(new ArrayList<>(), entityName, module);
            // Sheet 0 of the results workbook receives the successes and sheet 1 the failures, as
            // the row loop below uses them.
            resultBook = agent.createResultsFile(headers, importDir, entityList, "Success", "Failed");
            // Starts at 1 to skip the headers. A sheet with only the header row imports nothing
            // and still gets a results file.
            for (int r = 1; r < sheet.getRows(); r++) {
                Vector rowData = readRow(sheet, r, headers.size());
                try {
                    String reqPath = agent.getReqPathForImport(entity, parentEntity, parentEntityId, null);
                    JSONObject inputData = agent.getInputData(parentEntity, parentEntityId, entity, mappings, headers, rowData);
                    Long entityId = agent.getEntityId(entity, inputData, importHistoryId);
                    // The agent's id lookup decides the operation: no id means a new record, and
                    // any id means an update of that record.
                    EntityOperation operation = entityId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
                    // A refusal throws, so the row goes to the failure tab like any other error.
                    if (!agent.isAuthorizedForEntityOperation(operation, parentEntityId, entityId, inputData)) {
                        throw new Exception("Not authorised to " + operation.name().toLowerCase() + " " + entityName);
                    }
                    JSONObject apiInput = agent.preProcessDataBeforeImport(entityName, inputData, operation, reqPath, entityId);
                    APIRequest apiRequest;
                    if (operation == EntityOperation.ADD) {
                        apiRequest = SDPAPIUtil.invokeAddAPI(entityName, reqPath, apiInput, userId, false, false, true, false, null, false, true);
                    } else {
                        apiRequest = APIRequest.getInstance(new InputData(new JSONObject().put(entityName, apiInput), entity, entityId), userId, false, operation);
                        // The import flag has to be on the request policy before invokeAPI runs
                        // the request.
                        apiRequest.requestPolicy.isImport = true;
                        SDPAPIUtil.invokeAPI(apiRequest);
                    }
                    // The API reports failures in er instead of throwing, so the failure is
                    // rethrown here to send the row to the failure tab.
                    if (apiRequest.er.getFailure() != null) {
                        throw apiRequest.er.getFailure();
                    }
                    Long recordId = apiRequest.result.getResultJSON(operation).getJSONObject(entityName).getLong("id");
                    // optLong gives 0 when the input has no id, and then the new record's own id
                    // stands for it. For example, a row without an id that creates record 42 maps
                    // 42 to 42 and reports an empty referenceID. Only additions are mapped.
                    long inputId = inputData.optLong("id");
                    if (operation == EntityOperation.ADD) {
                        ImportUtil.getInstance().addReferenceToDB(recordId, inputId != 0L ? inputId : recordId, entityName, importHistoryId);
                        added++;
                    } else {
                        updated++;
                    }
                    JSONObject success = new JSONObject().put("referenceID", inputId != 0L ? String.valueOf(inputId) : "")
                            .put("entityID", recordId).put("entity", entityName).put("operation", operation.name());
                    agent.insertResults(headers, rowData, success, resultBook.getSheet(0));
                } catch (Exception e) {
                    // The exception's message, which may be null, becomes the row's failure text.
                    LOGGER.log(Level.INFO, "Row " + r + " of " + fileName + " was not imported: " + e);
                    agent.insertFailedData(headers, rowData, e.getMessage(), resultBook.getSheet(1));
                    failed++;
                }
            }
        } finally {
            inputBook.close();
            if (resultBook != null) {
                resultBook.write();
                resultBook.close();
            }
        }
        File resultFile = new File(importDir, "Results.xls");
        // The history row gets the counts, the end time and the absolute path of Results.xls.
        ImportUtil.getInstance().updateImportHistory(importHistoryId, added, updated, failed, resultFile.getAbsolutePath());
        return new JSONObject().put("import_history_id", importHistoryId).put("added", added).put("updated", updated)
                .put("failed", failed).put("result_file", resultFile.getAbsolutePath());
    }

    /**
     * The text of the row's cells; a date cell gives its clock time, taken in the server's time zone,
     * in millis, which the agent reads as it is.
     */
    private static Vector readRow(Sheet sheet, int row, int columns) {
        Vector rowData = new Vector();
        for (int c = 0; c < columns; c++) {
            // Columns past the sheet's width give empty strings, so every row has as many values
            // as there are headers.
            Cell cell = c < sheet.getColumns() ? sheet.getCell(c, row) : null;
            if (cell != null && cell.getType() == CellType.DATE) {
                // jxl gives the cell's clock time as UTC
                LocalDateTime clockTime = LocalDateTime.ofInstant(((DateCell) cell).getDate().toInstant(), ZoneOffset.UTC);
                // That clock time is then read in the server's zone. For example, a cell showing
                // 10:00 on a server at UTC+05:30 gives the millis of 04:30 UTC.
                rowData.add(String.valueOf(clockTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            } else {
                rowData.add(cell == null ? "" : cell.getContents());
            }
        }
        return rowData;
    }

    private static void writeJSON(HttpServletResponse response, JSONObject result) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
    }
}
