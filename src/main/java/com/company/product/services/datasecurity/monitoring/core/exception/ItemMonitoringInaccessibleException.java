/*
 * Marks an item as inaccessible. It passes an explicit null reason through the parent's
 * reason-taking constructor instead of using the one without a reason.
 */
package com.company.product.services.datasecurity.monitoring.core.exception;

import com.company.product.services.datasecurity.interfaces.ItemMonitorable;

public class ItemMonitoringInaccessibleException extends ItemMonitoringException {
    public ItemMonitoringInaccessibleException(ItemMonitorable itemMonitorable, Long rParam) {
        super(itemMonitorable, rParam, null);
    }
}
