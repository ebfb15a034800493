/*
 * Reads the custom-field configuration once and answers lookups for one category at a time. Every
 * lookup goes through getCategoryConfig, so an unreadable resource throws IllegalStateException
 * and an unknown category throws IllegalArgumentException. getCategoryInstance turns the
 * configured agent class into one cached AdditionalFieldAgent per category.
 * getExtraTablesForColumnCreation lists where a new UDF column must also be added.
 * udfFieldsCountUpdate writes the count of a category's ColumnAliases rows into
 * EntityCategoryConfig.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The custom-field configuration of each category (resource additionalfields/categories.json):
 * udf_table, the extra tables that get the same columns, option_entity, field_shareable,
 * save_selectable_value_as_text and the agent class; and the field count kept per category.
 */
public class AdditionalFieldUtil {

    private static final String CONFIG = "/additionalfields/categories.json";
    /**
     * Parsed on first use and kept for the life of the class, so later changes to the resource are
     * not seen.
     */
    private static JSONObject config;
    private static final Map<String, AdditionalFieldAgent> AGENTS = new ConcurrentHashMap<>();

    /**
     * Synchronized so that one thread parses the resource. A failed read leaves config null, so
     * the next call reads again. A missing resource gives a null stream, and the
     * NullPointerException that follows is caught and rethrown as IllegalStateException.
     */
    private static synchronized JSONObject getCategoryConfig(String category) {
        if (config == null) {
            try (InputStream in = AdditionalFieldUtil.class.getResourceAsStream(CONFIG)) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + CONFIG, e);
            }
        }
        JSONObject categoryConfig = config.optJSONObject(category);
        if (categoryConfig == null) {
            throw new IllegalArgumentException("No custom fields for category " + category);
        }
        return categoryConfig;
    }

    /** The category's value for the key, or null. */
    public static Object getConfig(String category, String key) {
        return getCategoryConfig(category).opt(key);
    }

    public static Boolean saveSelectableValueAsText(String category) {
        // optBoolean gives false when the key is absent.
        return getCategoryConfig(category).optBoolean("save_selectable_value_as_text");
    }

    /** One agent per category, of its "agent" class. */
    public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
        // The named class must extend AdditionalFieldAgent and have a public String constructor,
        // otherwise the lookup or the cast throws. Without an agent key the base class is used.
        AdditionalFieldAgent agent = AGENTS.get(category);
        if (agent == null) {
            String className = getCategoryConfig(category).optString("agent", AdditionalFieldAgent.class.getName());
            agent = (AdditionalFieldAgent) Class.forName(className).getConstructor(String.class).newInstance(category);
            AGENTS.put(category, agent);
        }
        return agent;
    }

    /** The tables that get a column whenever the UDF table gets one. */
    public static List<String> getExtraTablesForColumnCreation(String category, String udfTable) {
        List<String> tables = new ArrayList<>();
        // extra_tables maps logical UDF table names to arrays of table names. Each key is resolved
        // with getDynamicTableName and compared with udfTable, ignoring case. For example, A
        // mapped to [B, C], with udfTable equal to the resolved name of A, gives [B, C]. Lists of
        // several matching keys add up, and no match or no extra_tables gives an empty list.
        JSONObject extraTables = getCategoryConfig(category).optJSONObject("extra_tables");
        for (String table : extraTables == null ? new ArrayList<String>() : extraTables.keySet()) {
            if (MDHSettings.getInstance().getDynamicTableName(table).equalsIgnoreCase(udfTable)) {
                JSONArray list = extraTables.getJSONArray(table);
                for (int i = 0; i < list.length(); i++) {
                    tables.add(list.getString(i));
                }
            }
        }
        return tables;
    }

    /**
     * Stores the number of the category's fields in its configuration record: the category-wide one,
     * or, for a category whose fields belong to one entity each, the entity's.
     */
    public static void udfFieldsCountUpdate(Long categoryId, Long entityId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, Criteria.EQUAL));
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(query);
        // Rows are counted one by one as the iterator advances in the loop's update step; only the
        // id column is selected.
        int count = 0;
        for (Iterator rows = dataObject.getRows("ColumnAliases"); rows.hasNext(); rows.next()) {
            count++;
        }
        UpdateQuery update = new UpdateQueryImpl("EntityCategoryConfig");
        update.setUpdateColumn("FIELD_COUNT", count);
        // The count covers the whole category, while the update touches only the row that has both
        // the category id and the entity id.
        update.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, Criteria.EQUAL)));
        ResourcesUtil.getInstance().update(update);
    }
}
