package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
/**
 * A vCenter server found by discovery; the root of its inventory under the discovery item.
 */
@Entity(name = "VmwareVirtualCenter")
@Table(name = "vmware_VcHosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualCenter extends AbstractVmwareObject<VirtualCenter> implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant,
        UnsupportedVersionTrackingAware {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VmwareDiscoveryItem discoveryItem;

    /**
     * The vCenter instance UUID from its about info.
     */
    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    @Basic
    @Column(name = "Version")
    private String version;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * A vCenter of the compatibility release or newer is not supported in full.
     */
    @Override
    public boolean isUnsupported() {
        return version != null && (VmwareUtils.isHigherSupportedVersion(version, null)
                || VmwareUtils.isCompatibilitySupportedVersion(version, VmwareUtils.COMPATIBILITY_SUPPORTED_VERSION));
    }

    @Override
    public String getTrackingKey() {
        return version;
    }

    /**
     * A vCenter holds the hosts and VMs that jobs protect.
     */
    @Override
    public boolean hasChildItem() {
        return true;
    }
}
