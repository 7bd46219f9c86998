package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldNameConstants;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Hyper-V VM. uuid is the VM id that Hyper-V reports; the BIOS and chassis identifiers tell a
 * VM apart when it moves between hosts. The entity name is HypervVirtualMachine.
 */
@Entity(name = "HypervVirtualMachine")
@Table(name = "hyperv_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@FieldNameConstants
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<HypervDiscoveryItem>,
        UnsupportedChildVersionTrackingAware, ProxyTransporterAware, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    private HypervHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Supported", nullable = false)
    private Boolean supported;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "VmId", nullable = true)
    private String vmId;

    @Basic
    @Column(name = "BiosGuid", nullable = true)
    private String biosGuid;

    @Basic
    @Column(name = "BiosSerialNumber", nullable = true)
    private String biosSerialNumber;

    @Basic
    @Column(name = "ChassisAssetTag", nullable = true)
    private String chassisAssetTag;

    @Basic
    @Column(name = "ChassisSerialNumber", nullable = true)
    private String chassisSerialNumber;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "PowerState", nullable = true)
    private VmSummaryProvider.POWER_STATE powerState;

    /**
     * Size of all disks in bytes.
     */
    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    @Basic
    @Column(name = "CoreCount", nullable = true)
    private Integer coreCount;

    /**
     * Memory in MB.
     */
    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    @Basic
    @Column(name = "ConfigLocation", nullable = true, length = 4096)
    private String configLocation;

    @Basic
    @Column(name = "Flags", nullable = true)
    private Long flags;

    @Basic
    @Column(name = "Clustered", nullable = false)
    private Boolean clustered = Boolean.FALSE;

    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica = Boolean.FALSE;

    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState;

    /**
     * The virtual system sub type, e.g. "Microsoft:Hyper-V:SubType:2" for a generation 2 VM.
     */
    @Basic
    @Column(name = "VmGeneration", nullable = true)
    private String vmGeneration;

    @Basic
    @Column(name = "OsPlatformId", nullable = true)
    private Long osPlatformId;

    @Column(name = "TimeOfLastConfigurationChange")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime timeOfLastConfigurationChange;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks;

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "HypervVmSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @ElementCollection
    @JoinTable(name = "hyperv_IpAddress", joinColumns = {@JoinColumn(name = "HypervVirtualMachineId")})
    @Column(name = "IpAddress")
    private List<String> ipAddresses;

    /**
     * Set on replicas: what they keep of their source VM.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    @Override
    public Hierarchical getParent() {
        return host;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.HYPERV;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return host.getDiscoveryItem();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.HYPERV,
                HypervConstants.TYPE.HYPERV_VM.name(), getUuid(), getName(), InventoryTypeService.toVid(this)));
    }

    @Override
    public String getPluginIdentifier() {
        return getUuid();
    }

    @Override
    public Long getCapacityKb() {
        long capacity = 0;
        if (virtualDisks != null) {
            for (VirtualDisk disk : virtualDisks) {
                if (disk.getCapacityInKb() != null) {
                    capacity += disk.getCapacityInKb();
                }
            }
        }
        return capacity;
    }

    @Override
    public Long getAllocatedKb() {
        long allocated = 0;
        if (virtualDisks != null) {
            for (VirtualDisk disk : virtualDisks) {
                if (disk.getAllocatedInKb() != null) {
                    allocated += disk.getAllocatedInKb();
                }
            }
        }
        return allocated;
    }

    /**
     * Folders of the disk files, each once.
     */
    @Override
    public Collection<String> getStorages() {
        Set<String> storages = new HashSet<>();
        if (virtualDisks != null) {
            for (VirtualDisk disk : virtualDisks) {
                if (disk.getFileName() != null) {
                    storages.add(org.apache.commons.io.FilenameUtils.getFullPathNoEndSeparator(disk.getFileName()));
                }
            }
        }
        return storages;
    }

    /**
     * Names of the switches the NICs are connected to; unconnected NICs are skipped.
     */
    @Override
    public Collection<String> getNetworks() {
        Set<String> networks = new HashSet<>();
        if (virtualNics != null) {
            for (VirtualNic nic : virtualNics) {
                if (nic.getNetwork() != null) {
                    networks.add(nic.getNetwork().getName());
                }
            }
        }
        return networks;
    }

    @Override
    public String getSubType() {
        return vmGeneration;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getIpAddresses() {
        return ipAddresses == null ? Collections.emptyList() : ipAddresses;
    }

    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE getOsType() {
        if (osPlatformId == null) {
            return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.UNKNOWN;
        }
        return HypervUtils.isWindowsPlatform(osPlatformId)
                ? com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS
                : com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.LINUX;
    }

    @Override
    public boolean isWindowsPlatform() {
        return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS.equals(getOsType());
    }

    /**
     * Application-aware mode inside the guest needs Hyper-V 2016 or later and a Windows guest.
     */
    public boolean isNativeAppAwareModeSupport() {
        return HypervUtils.isNativeAppAwareModeSupport(host.getVersion(), osPlatformId);
    }

    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE getReplicationState() {
        return replicationState == null
                ? com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.UNKNOWN
                : replicationState;
    }

    @Override
    public void setReplicationState(com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        return Boolean.TRUE.equals(isReplica);
    }

    @Override
    public boolean isClustered() {
        return Boolean.TRUE.equals(clustered);
    }

    @Override
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON.equals(powerState);
    }

    @Override
    public Boolean getCbtEnabled() {
        return supportsCbt();
    }

    /**
     * Resilient change tracking comes with Hyper-V 2016; older hosts are read in full.
     */
    @Override
    public boolean supportsCbt() {
        return HypervUtils.isRTCSupport(host.getVersion());
    }

    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.isEmpty() ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public String getLastSavepointUuid() {
        Savepoint savepoint = getLastSavepoint();
        return savepoint == null ? null : savepoint.getUuid();
    }

    /**
     * Versions are tracked on the cluster when the host is a node, then on the host.
     */
    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        return host.getCluster();
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return host;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        return HypervUtils.getProxyTransporterFromVm(gr, this);
    }

    @Override
    public String toString() {
        return "VirtualMachine{id=" + id + ", name='" + name + "', uuid='" + uuid + "'}";
    }
}
