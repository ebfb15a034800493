/*
 * Handles POST and DELETE for API entities by turning each request into an APIRequest and passing
 * it to SDPAPIUtil.invokeAPI. Both handlers parse the path through EntityLocator and build the
 * JSON input, then call invoke, which writes the status and the JSON result held by the request
 * after it has run. An SDPAPIException thrown while building the request is answered here, with
 * 404 for NOT_FOUND and 400 for anything else; other exceptions are not caught.
 */
package com.calvodex.servicedesk.v3api.servlet;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ExecutionResult;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.EntityLocator.URIParseResult;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API at /api/v3/&lt;plural name&gt;[/&lt;id&gt;]. POST /&lt;plural name&gt; with the parameter
 * input_data adds one record ({"&lt;name&gt;": {...}}) or a list ({"&lt;plural name&gt;": [...]});
 * DELETE /&lt;plural name&gt;/&lt;id&gt; deletes one record and DELETE /&lt;plural name&gt;?ids=1,2 a list.
 * Answers with the call's JSON result.
 */
public class APIServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // The path info is the part after the servlet mapping, for example a plural name
            // followed by an id, which the parse result splits into the entity and entityId.
            URIParseResult parse = EntityLocator.getURIParseResult(request.getPathInfo());
            if (parse.entityId != null) {
                throw new SDPAPIException(SDPAPIException.NOT_FOUND, null, "Records are added at /" + parse.entity.getPluralName());
            }
            String inputText = request.getParameter("input_data");
            if (inputText == null) {
                throw new SDPAPIException(SDPAPIException.MANDATORY_MISSING, "input_data", "input_data is missing");
            }
            JSONObject input;
            try {
                input = new JSONObject(inputText);
            } catch (JSONException e) {
                throw new SDPAPIException(SDPAPIException.INVALID_VALUE, "input_data", "input_data is not a JSON object");
            }
            // The input's shape decides bulk mode. A JSON array under the plural name, as in
            // {"tasks": [...]}, means a list add; anything else, including a singular key, means a
            // single add.
            boolean bulk = input.opt(parse.entity.getPluralName()) instanceof JSONArray;
            // The user id is read from the ServiceDeskUtil thread context for this request.
            invoke(response, APIRequest.getInstance(new InputData(input, parse.entity, null), ServiceDeskUtil.getInstance().getUserId(), bulk, EntityOperation.ADD));
        } catch (SDPAPIException e) {
            // NOT_FOUND maps to 404; a missing value, an invalid value or any other code maps to
            // 400.
            write(response, e.getStatusCode() == SDPAPIException.NOT_FOUND ? 404 : 400, ExecutionResult.getFailureJSON(e));
        }
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            URIParseResult parse = EntityLocator.getURIParseResult(request.getPathInfo());
            String ids = request.getParameter("ids");
            // The path id takes precedence: when both are given, the ids parameter is ignored.
            if (parse.entityId == null && ids == null) {
                throw new SDPAPIException(SDPAPIException.MANDATORY_MISSING, "ids", "Give the record's id in the path or the ids parameter");
            }
            JSONObject input = new JSONObject();
            if (parse.entityId == null) {
                JSONArray idList = new JSONArray();
                // Whitespace around each id is trimmed, so "1, 2" gives [1,2]. An empty part, as
                // in 1,,2, fails to parse and rejects the whole request with 400.
                for (String id : ids.split(",")) {
                    try {
                        idList.put(Long.parseLong(id.trim()));
                    } catch (NumberFormatException e) {
                        throw new SDPAPIException(SDPAPIException.INVALID_VALUE, "ids", "Invalid id " + id);
                    }
                }
                input.put("ids", idList);
            }
            // With a path id, the input stays empty and the id goes into InputData; bulk is true
            // exactly when the ids list is used.
            invoke(response, APIRequest.getInstance(new InputData(input, parse.entity, parse.entityId), ServiceDeskUtil.getInstance().getUserId(), parse.entityId == null, EntityOperation.DELETE));
        } catch (SDPAPIException e) {
            write(response, e.getStatusCode() == SDPAPIException.NOT_FOUND ? 404 : 400, ExecutionResult.getFailureJSON(e));
        }
    }

    private void invoke(HttpServletResponse response, APIRequest apiRequest) throws IOException {
        SDPAPIUtil.invokeAPI(apiRequest);
        EntityOperation operation = apiRequest.getOperation();
        // The status and body come from the request's result after invokeAPI has filled it, chosen
        // for the operation that ran.
        write(response, apiRequest.result.getFinalHttpStatusCode(operation), apiRequest.result.getResultJSON(operation));
    }

    private void write(HttpServletResponse response, int status, JSONObject body) throws IOException {
        response.setStatus(status);
        // The charset is set in the content type before getWriter is called, so the writer encodes
        // the body as UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(body.toString());
    }
}
