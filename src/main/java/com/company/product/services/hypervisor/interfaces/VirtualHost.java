package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;

import org.joda.time.DateTime;

/**
 * A hypervisor host that runs virtual machines.
 */
public interface VirtualHost extends Hierarchical, HypervisorTypeAware {

    /**
     * The addresses under which the host is reached, the configured one first.
     */
    String[] getAddresses();

    Integer getConnectionPort();

    /**
     * The credential with which storages are mounted on the host.
     */
    HostMountCredential getHostMountCredential();

    LicensedUnitIdentifier getLicensedUnitIdentifier();

    Integer getSocketCount();

    Integer getCoreCount();

    DateTime getUpdated();

}
