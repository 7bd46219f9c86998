/*
 * Base class for monitoring events that describe a single item. The constructor that takes an item
 * fills three things: the left parameter with the item's id, the right parameter with the UUID of
 * the item's inventory type, and the related vids obtained from the inventory type service. The
 * getters then hand these values to the event framework. The no-argument constructor leaves all
 * three null.
 */
package com.company.product.services.datasecurity.monitoring.core.events;

import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

public class AbstractMonitoringEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {
    private String[] relatedVids;
    protected Long lParam;
    protected Long rParam;

    public AbstractMonitoringEvent(ItemMonitorable itemMonitorable) {
        this.lParam = itemMonitorable.getId();
        this.rParam = InventoryTypeService.getTypeInfo(itemMonitorable.getClass()).getTypeUuid();
        this.setRelatedVids(InventoryTypeService.toVid(itemMonitorable));
    }

    public AbstractMonitoringEvent(){}

    @Override
    public Long getLParam(){
        return lParam;
    }

    @Override
    public Long getRParam(){
        return rParam;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... vidArray) {
        // The field keeps the array reference it is given, so a caller that passes an array shares
        // it with getRelatedVids.
        relatedVids = vidArray;
    }
}
