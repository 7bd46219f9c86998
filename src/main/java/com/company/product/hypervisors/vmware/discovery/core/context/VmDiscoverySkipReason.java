package com.company.product.hypervisors.vmware.discovery.core.context;

/**
 * Why the discovery of a VM stopped short of adding it.
 */
public enum VmDiscoverySkipReason {
    /**
     * The host the VM runs on is not visible in the current tenant.
     */
    PARENT_HOST_NOT_VISIBLE_IN_TENANT
}
