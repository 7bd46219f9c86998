package com.company.product.services.util.volatiles.integration;

/**
 * The data an integration stores with a tracked object (as JSON) to remove it later.
 */
public interface VolatileObjectInfo {

    /**
     * The vid of the transporter that reaches the object's system through a proxy, or null.
     */
    String getTransporterHostProxyInfoVid();
}
