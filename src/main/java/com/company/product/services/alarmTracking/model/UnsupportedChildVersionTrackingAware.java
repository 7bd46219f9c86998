package com.company.product.services.alarmTracking.model;

/**
 * An item, such as a VM, whose support depends on the versions of the items that hold it: the first, then the
 * second, each may be null.
 */
public interface UnsupportedChildVersionTrackingAware {

    UnsupportedVersionTrackingAware getFirstItemCheck();

    UnsupportedVersionTrackingAware getSecondItemCheck();
}
