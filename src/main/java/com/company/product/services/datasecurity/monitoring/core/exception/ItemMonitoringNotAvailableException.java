/*
 * Marks monitoring of an item as not available, passing the item, the right parameter and the
 * reason to the parent unchanged.
 */
package com.company.product.services.datasecurity.monitoring.core.exception;

import com.company.product.services.datasecurity.interfaces.ItemMonitorable;

public class ItemMonitoringNotAvailableException extends ItemMonitoringException {
    public ItemMonitoringNotAvailableException(ItemMonitorable itemMonitorable, Long rParam, String reason) {
        super(itemMonitorable, rParam, reason);
    }
}
