/*
 * Sets out what ImportServlet and its wizard need from a module: the field lists shown for
 * mapping, whether the user may open the wizard, and the role or permission lists used to
 * authorise each imported row. The two default methods return a new empty list on every call.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What the import wizard asks of a module's agent: the fields a spreadsheet can map to, and who may
 * import.
 */
public interface ImportAgent {

    /**
     * The non-mandatory fields of the entity, grouped by type.
     */
    JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId);

    JSONObject getMandatoryFields(String entityName, String parentEntity, Long parentEntityId, Boolean sortByType);

    /**
     * The entity's custom fields, grouped by type.
     */
    JSONObject getUdfFieldsForImport(String entityName) throws Exception;

    /**
     * Checked before every GET answer and before any POST import; false answers 403.
     */
    boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception;

    /**
     * The roles or permissions that allow the operation. An agent without its own rules allows
     * every operation, so both lists are empty.
     */
    default ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        return new ArrayList();
    }

    /**
     * The roles or permissions the current user holds for the operation.
     */
    default ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        return new ArrayList();
    }
}
