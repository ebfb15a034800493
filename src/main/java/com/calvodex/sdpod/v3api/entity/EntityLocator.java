/*
 * Parses an API path into an entity, an id and the navigation context. The path is split on
 * slashes and must have one to three segments: the first must be a plural name, the second a
 * numeric id, and the third names the child entity. The third segment is tried first as a
 * reference field of the parent, then as a plural name, and every path that cannot be resolved
 * becomes NOT_FOUND.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Finds the entity and record an API path names: "/&lt;plural name&gt;[/&lt;id&gt;]", or the
 * entity under a parent record: "/&lt;parent plural name&gt;/&lt;parent id&gt;/&lt;plural name or
 * the parent's reference field&gt;".
 */
public class EntityLocator {

    public static class URIParseResult {
        public final Entity entity;
        public final Long entityId;
        public final NavigationInfo navigationInfo;

        URIParseResult(Entity entity, Long entityId, NavigationInfo navigationInfo) {
            this.entity = entity;
            this.entityId = entityId;
            this.navigationInfo = navigationInfo;
        }
    }

    /**
     * The entities a path goes through: the parent record's entity and id (null without a parent)
     * and the entity at its end.
     */
    public static class NavigationInfo {
        public final Entity parentEntity;
        public final Long parentEntityId;
        private final Entity entity;

        NavigationInfo(Entity parentEntity, Long parentEntityId, Entity entity) {
            this.parentEntity = parentEntity;
            this.parentEntityId = parentEntityId;
            this.entity = entity;
        }

        /**
         * Only the entity at the end and the direct parent count; an ancestor further up the
         * metadata chain does not.
         */
        public boolean isEntityInPath(String entityName) {
            return entity.getName().equals(entityName) || (parentEntity != null && parentEntity.getName().equals(entityName));
        }
    }

    public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
        // Leading and trailing slashes are stripped first, so "/requests/12/" gives ["requests",
        // "12"]; a null path gives no segments.
        String[] parts = path == null ? new String[0] : path.replaceAll("^/+|/+$", "").split("/");
        // A path with more than three segments, or whose first segment is no plural name, is
        // refused.
        Entity entity = parts.length == 0 || parts.length > 3 ? null : Entity.getByPluralName(parts[0]);
        if (entity == null) {
            throw new SDPAPIException(SDPAPIException.NOT_FOUND, null, "No resource at " + path);
        }
        if (parts.length == 1) {
            return new URIParseResult(entity, null, new NavigationInfo(null, null, entity));
        }
        try {
            Long id = Long.valueOf(parts[1]);
            if (parts.length == 2) {
                return new URIParseResult(entity, id, new NavigationInfo(null, null, entity));
            }
            // Example: for "/requests/12/notes", 12 becomes the parent id and "notes" is looked up
            // as a field of requests before it is tried as a plural name.
            Field refField = EntityFields.getFieldByName(entity, parts[2]);
            // Custom fields are passed over here even when they refer to an entity.
            Entity child = refField != null && !(refField instanceof DynamicField) && refField.getRefEntity() != null ? refField.getRefEntity() : Entity.getByPluralName(parts[2]);
            if (child == null) {
                throw new SDPAPIException(SDPAPIException.NOT_FOUND, null, "No resource at " + path);
            }
            // A child call has no id of its own; the parent's id travels in NavigationInfo.
            return new URIParseResult(child, null, new NavigationInfo(entity, id, child));
        } catch (NumberFormatException e) {
            throw new SDPAPIException(SDPAPIException.NOT_FOUND, null, "No resource at " + path);
        }
    }
}
