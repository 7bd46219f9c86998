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
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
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
public class VirtualCenter implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant,
        UnsupportedVersionTrackingAware {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The managed object id vSphere gives the item, unique within its vCenter or host.
     */
    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only when this item and the chain above it are.
        return condition.isNormal() && (getParent() == null || getParent().isAccessible());
    }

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
