/*
 * Loads every v3 entity from one JSON resource on first use and keeps them in a static map, so
 * lookups by name or plural name run in memory. Each entity wraps its metadata object: its getters
 * read keys from it, its fields are built once in the constructor, and its handler and listeners
 * are created by reflection when first asked for and then reused. Other classes reach the fields
 * only through EntityFields.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, read from the entity metadata (resource v3api/entity_metadata.json):
 * its plural name, table, fields, handler class and listener classes.
 */
public class Entity {

    private static final String METADATA = "/v3api/entity_metadata.json";
    /**
     * Stays null until a load succeeds, so after a failed load the next call tries again.
     */
    private static Map<String, Entity> entities;

    private final String name;
    private final JSONObject meta;
    private final List<Field> fields = new ArrayList<>();
    private APIHandler handler;
    private List<EntityListener> listeners;

    private Entity(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta;
        // Every entity's metadata needs a "fields" object; without one, construction throws and
        // the whole load fails.
        JSONObject fieldsMeta = meta.getJSONObject("fields");
        for (String fieldName : fieldsMeta.keySet()) {
            fields.add(new Field(fieldName, this, fieldsMeta.getJSONObject(fieldName)));
        }
    }

    /**
     * Synchronized on the class so that only one thread parses the resource, and every later call
     * gets the same map.
     */
    private static synchronized Map<String, Entity> getEntities() {
        if (entities == null) {
            // A missing resource gives a null stream; reading it throws inside the try, and the
            // error is reported as IllegalStateException.
            try (InputStream in = Entity.class.getResourceAsStream(METADATA)) {
                JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Map<String, Entity> loaded = new LinkedHashMap<>();
                for (String entityName : all.keySet()) {
                    loaded.put(entityName, new Entity(entityName, all.getJSONObject(entityName)));
                }
                entities = loaded;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the entity metadata " + METADATA, e);
            }
        }
        return entities;
    }

    /** Null when there is no such entity. */
    public static Entity getByName(String name) {
        return name == null ? null : getEntities().get(name);
    }

    /** Null when no entity has that plural name. */
    public static Entity getByPluralName(String pluralName) {
        // A linear scan that returns the first match in the map's order if two entities share a
        // plural name.
        for (Entity entity : getEntities().values()) {
            if (entity.getPluralName().equals(pluralName)) {
                return entity;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return meta.getString("plural_name");
    }

    public String getTableName() {
        return meta.getString("table");
    }

    List<Field> getFieldList() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * The first field marked "identifier", or null when the metadata marks none.
     */
    public Field getIdentifierField() {
        for (Field field : fields) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        return null;
    }

    /** True when the metadata's "parent_entity" chain of this entity reaches the other entity. */
    public boolean isDescendantOf(Entity other) {
        String parentName = meta.optString("parent_entity", null);
        Entity parent = getByName(parentName);
        // Example: if a names parent b and b names parent c, then a.isDescendantOf(c) is true
        // through b. An entity without "parent_entity" gives false, and no entity counts as its
        // own descendant.
        return parent != null && (parent == other || parent.isDescendantOf(other));
    }

    /** One handler instance per entity, of the metadata's "handler" class (DefaultEntityHandler when none is named). */
    public synchronized APIHandler getHandlerInstance() throws Exception {
        // Synchronized on the entity, so concurrent first calls still create only one instance;
        // the class needs a public constructor that takes an Entity.
        if (handler == null) {
            String className = meta.optString("handler", DefaultEntityHandler.class.getName());
            handler = (APIHandler) Class.forName(className).getConstructor(Entity.class).newInstance(this);
        }
        return handler;
    }

    /** The instances of the metadata's "listeners" classes, in order. */
    public synchronized List<EntityListener> getListeners() throws Exception {
        // A missing "listeners" array caches an empty list. Each class needs a public no-argument
        // constructor, and the same list is returned on every call.
        if (listeners == null) {
            List<EntityListener> created = new ArrayList<>();
            JSONArray classNames = meta.optJSONArray("listeners");
            for (int i = 0; classNames != null && i < classNames.length(); i++) {
                created.add((EntityListener) Class.forName(classNames.getString(i)).getConstructor().newInstance());
            }
            listeners = created;
        }
        return listeners;
    }
}
