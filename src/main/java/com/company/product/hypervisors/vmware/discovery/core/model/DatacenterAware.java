package com.company.product.hypervisors.vmware.discovery.core.model;

/**
 * An inventory item that lies within a vSphere datacenter.
 */
public interface DatacenterAware {

    Datacenter getDatacenter();
}
