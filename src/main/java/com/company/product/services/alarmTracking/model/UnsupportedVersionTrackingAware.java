package com.company.product.services.alarmTracking.model;

/**
 * An inventory item whose version may be one that the product does not support, such as a host, a cluster or a
 * discovery item. An alarm is raised once for each version found unsupported.
 */
public interface UnsupportedVersionTrackingAware {

    boolean isUnsupported();

    /**
     * The version that an alarm is tracked by.
     */
    String getTrackingKey();

    boolean hasChildItem();
}
