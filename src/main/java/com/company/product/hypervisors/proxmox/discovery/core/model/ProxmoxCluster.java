/*
 * Cached entity for a Proxmox cluster, built on the generic virtual cluster base. The hardware
 * version and the unsupported flag are computed on each call from the cluster version through
 * ProxmoxUtils.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.hypervisor.model.AbstractVirtualCluster;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "proxmox_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class ProxmoxCluster extends AbstractVirtualCluster<ProxmoxCluster, ProxmoxDiscoveryItem>
{
    /**
     * Factory the base class can use to create new instances of this concrete type.
     */
    @Override
    protected ProxmoxCluster newInstance()
    {
        return new ProxmoxCluster();
    }

    /**
     * No backing field, so with field access this value is computed and never persisted.
     */
    public Long getHwVersion()
    {
        return ProxmoxUtils.getMaxSupportedHwVersion(getVersion());
    }

    @Override
    public boolean isUnsupported()
    {
        return ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(getVersion());
    }
}
