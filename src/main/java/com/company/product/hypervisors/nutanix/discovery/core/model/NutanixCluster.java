package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.hypervisor.model.AbstractVirtualCluster;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * With no explicit entity name, JPQL queries use "NutanixCluster".
 */
@Entity
@Table(name = "nutanix_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NutanixCluster extends AbstractVirtualCluster<NutanixCluster, NutanixDiscoveryItem>
{
    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Override
    protected NutanixCluster newInstance()
    {
        return new NutanixCluster();
    }

    public Long getHwVersion()
    {
        // Derived from the version string alone. A cluster whose version changes gets a new value
        // without any other update.
        return NutanixUtils.extractHwVersion(getVersion());
    }

    @Override
    public boolean isUnsupported()
    {
        // Depends only on the version string, the same value getTrackingKey returns, so tracking
        // and the support check always agree.
        return !NutanixUtils.isSupportedVersion(getVersion());
    }
}
