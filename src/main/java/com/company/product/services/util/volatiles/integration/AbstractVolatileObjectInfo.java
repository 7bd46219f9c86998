package com.company.product.services.util.volatiles.integration;

/**
 * Base of the stored data of tracked objects; objects reached without a proxy keep no proxy vid.
 */
public abstract class AbstractVolatileObjectInfo implements VolatileObjectInfo {

    @Override
    public String getTransporterHostProxyInfoVid() {
        return null;
    }
}
