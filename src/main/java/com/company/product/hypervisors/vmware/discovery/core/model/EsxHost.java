package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An ESXi host: standalone, within a cluster, or a stand-alone host of a vCenter datacenter.
 */
@Entity(name = "VmwareEsxHost")
@Table(name = "vmware_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class EsxHost extends AbstractVmwareObject<EsxHost> implements VirtualHost, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant,
        UnsupportedVersionTrackingAware, ItemMonitorable {

    /**
     * Power state of the host as vSphere reports it.
     */
    public enum PowerState {
        ON,
        OFF,
        STAND_BY,
        UNKNOWN
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId", nullable = false)
    private Datacenter datacenter;

    /**
     * Null for a standalone ESXi host.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;

    /**
     * Null when the host is not in a cluster.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId")
    private Folder folder;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_HostDatastores", joinColumns = {@JoinColumn(name = "HostId")},
            inverseJoinColumns = {@JoinColumn(name = "DatastoreId")})
    private List<Datastore> datastores = new ArrayList<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_HostNetworks", joinColumns = {@JoinColumn(name = "HostId")},
            inverseJoinColumns = {@JoinColumn(name = "NetworkId")})
    private List<Network> networks = new ArrayList<>();

    @Basic
    @Column(name = "Hostname")
    private String hostname;

    /**
     * The management IP addresses of the host, comma separated; the first is the primary one.
     */
    @Basic
    @Column(name = "Ipaddresses")
    private String ipaddresses;

    /**
     * Null until the host's about info has been read.
     */
    @Embedded
    private EsxIdentityInfo identityInfo;

    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "ThreadCount")
    private Short threadCount;

    /**
     * Memory size in MB.
     */
    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "PowerState")
    private PowerState powerState;

    @Override
    public Hierarchical getParent() {
        if (cluster != null) {
            return cluster;
        }
        return folder != null ? folder : datacenter;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return datacenter.getDiscoveryItem();
    }

    /**
     * True when the host was discovered through the given discovery item.
     */
    public boolean isSameDiscoveryItem(final VmwareDiscoveryItem di) {
        return di != null && Objects.equals(getDiscoveryItem().getId(), di.getId());
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    /**
     * The first of the host's IP addresses, or its hostname when none is known.
     */
    public String getPrimaryAddress() {
        String[] addresses = getAddresses();
        return addresses.length > 0 ? addresses[0] : hostname;
    }

    @Override
    public String[] getAddresses() {
        if (ipaddresses == null || ipaddresses.isBlank()) {
            return hostname == null ? new String[0] : new String[] {hostname};
        }
        return ipaddresses.split("\\s*,\\s*");
    }

    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
                .setUsername(getDiscoveryItem().getUsername())
                .setPassword(getDiscoveryItem().getPassword());
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // ESXi hosts are licensed by their hardware uuid.
        return new LicensedUnitIdentifier(CommonConstants.HvType.VMWARE, VmwareConstants.TYPE.VMWARE_ESX.name(),
                uuid, getName(), InventoryTypeService.toVid(this));
    }

    /**
     * A copy of this host for the given tenant, with no id and no relations; added is now.
     */
    public EsxHost cloneInstance(final String masterTenantVid) {
        EsxHost host = new EsxHost().setMasterTenantVid(masterTenantVid).setAdded(DatetimeUtils.getCurrentDatetime());
        host.update(this);
        return host;
    }

    /**
     * Takes the scalar fields of the given host, keeping this one's id, tenant and relations.
     */
    public EsxHost updateItem(final Identifiable newItem) {
        update((EsxHost) newItem);
        return this;
    }

    private void update(final EsxHost host) {
        setMorId(host.getMorId()).setUuid(host.getUuid()).setName(host.getName()).setHostname(host.getHostname())
                .setIpaddresses(host.getIpaddresses()).setIdentityInfo(host.getIdentityInfo())
                .setSocketCount(host.getSocketCount()).setCoreCount(host.getCoreCount())
                .setThreadCount(host.getThreadCount()).setMemorySize(host.getMemorySize())
                .setPowerState(host.getPowerState()).setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(host.getCondition());
    }

    @Override
    public String toString() {
        return "EsxHost{id=" + id + ", name='" + name + "', morId='" + morId + "'}";
    }

    /**
     * A host of the compatibility release or newer is not supported in full.
     */
    @Override
    public boolean isUnsupported() {
        String version = getTrackingKey();
        return version != null && (VmwareUtils.isHigherSupportedVersion(version, null)
                || VmwareUtils.isCompatibilitySupportedVersion(version, VmwareUtils.COMPATIBILITY_SUPPORTED_VERSION));
    }

    /**
     * The ESXi version the host reported; null until it was read.
     */
    @Override
    public String getTrackingKey() {
        return identityInfo == null ? null : identityInfo.getVersion();
    }

    /**
     * A host runs the VMs that jobs protect.
     */
    @Override
    public boolean hasChildItem() {
        return true;
    }
}
