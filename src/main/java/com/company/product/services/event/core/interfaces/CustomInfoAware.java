package com.company.product.services.event.core.interfaces;

/**
 * An event carrying extra data saved with it.
 */
public interface CustomInfoAware {

    byte[] getCustomInfo();

    void setCustomInfo(byte[] customInfo);
}
