package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
import lombok.experimental.FieldNameConstants;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Hyper-V host: a standalone host of a HOST discovery item, or a node of a cluster. Its
 * identity (uuid, BIOS GUID, service tag) tells the same machine apart across discovery items.
 */
@Entity(name = "HypervHost")
@Table(name = "hyperv_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@FieldNameConstants
public class HypervHost implements VirtualHost, DiscoveryItemAware<HypervDiscoveryItem>, UnsupportedVersionTrackingAware, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private HypervDiscoveryItem discoveryItem;

    /**
     * Set only for cluster nodes.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ClusterId", nullable = true)
    private HypervCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "BiosGuid", nullable = true)
    private String biosGuid;

    @Basic
    @Column(name = "ServiceTag", nullable = true)
    private String serviceTag;

    @Basic
    @Column(name = "Hostname", nullable = true)
    private String hostname;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount", nullable = true)
    private Integer socketCount;

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "Flags", nullable = true)
    private Long flags;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The host name as discovered, or the address of the discovery item for a standalone host
     * whose name was not discovered.
     */
    public String getHostNameOrIp() {
        return hostname != null ? hostname : discoveryItem.getHost();
    }

    public HostIdentityInfo getIdentityInfo() {
        return new HostIdentityInfo(name, uuid, biosGuid, serviceTag);
    }

    @Override
    public Hierarchical getParent() {
        return cluster != null ? cluster : discoveryItem;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    @Override
    public String[] getAddresses() {
        return new String[] {getHostNameOrIp()};
    }

    @Override
    public Integer getConnectionPort() {
        return discoveryItem.getPort();
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
                .setUsername(discoveryItem.getUsername())
                .setPassword(discoveryItem.getPassword());
    }

    /**
     * Licensed by the host's uuid, so a renamed host stays the same unit.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        return new LicensedUnitIdentifier(CommonConstants.HvType.HYPERV,
                HypervConstants.TYPE.HYPERV_HOST.name(),
                uuid,
                getName(),
                InventoryTypeService.toVid(this));
    }

    @Override
    public boolean isUnsupported() {
        return HypervUtils.isAboveMaximumSupportHypervVersion(version) || HypervUtils.isBelowMinimumSupportedHypervVersion(version);
    }

    @Override
    public String getTrackingKey() {
        return version;
    }

    @Override
    public boolean hasChildItem() {
        return false;
    }

    @Override
    public String toString() {
        return "HypervHost{id=" + id + ", name='" + name + "', uuid='" + uuid + "'}";
    }
}
