/*
 * Finds the category-wide configuration record of an entity category, reusing
 * DefaultEntityHandler's row reading; all other calls behave as in DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The configuration records of the entity categories. The category-wide record of a category is
 * the one with no entity_id.
 */
public class EntityCategoryConfigHandler extends DefaultEntityHandler {

    public EntityCategoryConfigHandler(Entity entity) {
        super(entity);
    }

    /**
     * Matches CATEGORY_ID and a null ENTITY_ID, takes the first matching row, and throws NOT_FOUND
     * for the "category" field when no row matches.
     */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId) throws Exception {
        String table = entity.getTableName();
        EntityBeanObject bean = findBean(new Criteria(Column.getColumn(table, "CATEGORY_ID"), categoryId, Criteria.EQUAL).and(new Criteria(Column.getColumn(table, "ENTITY_ID"), null, Criteria.EQUAL)));
        if (bean == null) {
            throw new SDPAPIException(SDPAPIException.NOT_FOUND, "category", "No configuration for category " + categoryId);
        }
        return bean;
    }
}
