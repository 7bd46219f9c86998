package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractProxyHostDiscoveryItem;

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
 * A Hyper-V host or failover cluster added to the inventory. WinRM is reached on host:port with
 * username and password.
 */
@Entity(name = "HypervDiscoveryItem")
@Table(name = "hyperv_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HypervDiscoveryItem extends AbstractProxyHostDiscoveryItem<HypervDiscoveryItem, StateInfo> {

    /**
     * Kind of the discovered item: a single host or a cluster. Persisted by ordinal.
     */
    public enum TYPE {
        HOST,
        CLUSTER
    }

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "SkipHttpsListenerConfig", nullable = false)
    private Boolean skipHttpsListenerConfig = Boolean.FALSE;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    @Basic
    @Column(name = "AllowVmwarevsphereCapability")
    private Boolean allowVmwarevsphereCapability;

    @Basic
    @Column(name = "HostBelongsToClusterAlarmShowed", nullable = false)
    private Boolean hostBelongsToClusterAlarmShowed = Boolean.FALSE;

    @Override
    public String toString() {
        return "Host='" + getHost() + "', port=" + port;
    }
}
