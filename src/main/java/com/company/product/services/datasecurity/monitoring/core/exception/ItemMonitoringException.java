/*
 * Service exception that records which monitorable item failed, together with a right parameter.
 * It can optionally carry a reason, which is passed to the parent as the message. Each subclass
 * chooses which of the two constructors to call.
 */
package com.company.product.services.datasecurity.monitoring.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;

public class ItemMonitoringException extends GenericServiceException {
    private ItemMonitorable itemMonitorable;
    private Long rParam;

    public ItemMonitoringException(ItemMonitorable itemMonitorable, Long rParam) {
        this.itemMonitorable = itemMonitorable;
        this.rParam = rParam;
    }

    public ItemMonitoringException(ItemMonitorable itemMonitorable, Long rParam, String reason) {
        super(reason);
        this.itemMonitorable = itemMonitorable;
        this.rParam = rParam;
    }

    public ItemMonitorable getItemMonitorable() {
        return itemMonitorable;
    }

    /**
     * Returns the boxed value exactly as it was given to the constructor, including null.
     */
    public Long getrParam() {
        return rParam;
    }

}
