/*
 * Carries one record write to an entity's listeners. DefaultEntityHandler builds one event per
 * write, passes that same event to beforeDBEvent and afterDBEvent, and fills both beans for
 * UPDATE.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * What a listener is told: the event, the request, the record as it will be written (ADD) and the
 * record as it was (DELETE), to be read only.
 */
public class EntityEvent {

    private final EventType type;
    public final APIRequest request;
    /**
     * On ADD the id is put into this bean after beforeDBEvent, so only afterDBEvent sees it.
     */
    public final EntityBeanObject new_beanobj;
    public final EntityBeanObject old_ro_beanobj;

    public EntityEvent(EventType type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean) {
        this.type = type;
        this.request = request;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
    }

    public EventType getType() {
        return type;
    }
}
