package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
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
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

/**
 * A vSphere VM or VM template. Sizes are in bytes, memory in MB.
 */
@Entity(name = "VmwareVirtualMachine")
@Table(name = "vmware_VirtualMachines")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachine extends AbstractVmwareObject<VirtualMachine> implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DatacenterAware,
        DiscoveryItemAware<VmwareDiscoveryItem>, ProxyTransporterAware, CanAssignToTenant, ItemMonitorable {

    /**
     * Why a VM cannot be backed up or replicated.
     */
    public enum NOT_SUPPORTED_REASON {
        NO_DISKS,
        ALL_DISKS_INDEPENDENT_OR_RDM_PHYSICAL,
        ALL_DISKS_LARGE_AND_LOW_HOST_VERSION,
        ONE_DISK_AT_PMEM_DATASTORE,
        NVDIMM_MODULE_PRESENT,
        VCLS_VM,
        LU_NOT_SUPPORT_FT,
        VERSION_NOT_SUPPORT_FT
    }

    /**
     * Why some of a supported VM's disks are left out.
     */
    public enum WARNING_REASON {
        DISK_INDEPENDENT_OR_RDM_PHYSICAL,
        DISK_LARGE_AND_LOW_HOST_VERSION
    }

    /**
     * Why a VM cannot be protected by real-time replication.
     */
    public enum RTR_NOT_SUPPORTED_REASON {
        VM_TEMPLATE,
        NO_IO_FILTER,
        ALL_DISKS_ARE_IDE,
        DIRECT_CONNECT
    }

    /**
     * Choices for listing plain VMs, templates, or both.
     */
    public enum VM_TYPE_FILTER {
        ALL, VM, VM_TEMPLATE
    }

    @Basic
    @Column(name = "InstanceUuid")
    private String instanceUuid;

    /**
     * The product's own UUID written into the VM's extra configuration, if any.
     */
    @Basic
    @Column(name = "CustomUuid")
    private String customUuid;

    @Basic
    @Column(name = "LocationId")
    private String locationId;

    @Basic
    @Column(name = "VmPathName")
    private String vmPathName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId")
    private EsxHost host;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId")
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FolderId")
    private Folder folder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ResourcePoolId")
    private ResourcePool resourcePool;

    /**
     * The datastore that holds the VM's configuration file.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ConfigLocationId")
    private Datastore configLocation;

    @Basic
    @Column(name = "Supported", nullable = false)
    private Boolean supported = true;

    @Basic
    @Column(name = "NotSupportedReason")
    private NOT_SUPPORTED_REASON notSupportedReason;

    @Basic
    @Column(name = "WarningReason")
    private WARNING_REASON warningReason;

    @Basic
    @Column(name = "RealtimeReplicationSupported")
    private Boolean realtimeReplicationSupported;

    @Basic
    @Column(name = "RtrNotSupportedReason")
    private RTR_NOT_SUPPORTED_REASON rtrNotSupportedReason;

    @Basic
    @Column(name = "PowerState")
    private VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize")
    private Long memorySize;

    @Basic
    @Column(name = "HwVersion")
    private Long hwVersion;

    /**
     * The notes the user wrote on the VM in vSphere.
     */
    @Basic
    @Column(name = "Annotation", length = 4096)
    private String annotation;

    @Basic
    @Column(name = "GuestId")
    private String guestId;

    @Basic
    @Column(name = "CbtEnabled")
    private Boolean cbtEnabled;

    /**
     * Bit flags that a discovery sets on the VM; every discovery starts them from 0.
     */
    @Basic
    @Column(name = "Flags")
    private Long flags;

    @Basic
    @Column(name = "HasSnapshot")
    private Boolean hasSnapshot;

    @Basic
    @Column(name = "isTemplate", nullable = false)
    private Boolean isTemplate = false;

    /**
     * Whether the VM was a template at the previous discovery, to tell a conversion.
     */
    @Basic
    @Column(name = "IsTemplatePrevious")
    private Boolean vmTemplatePrevious;

    @Basic
    @Column(name = "IsReplica", nullable = false)
    private Boolean isReplica = false;

    @Basic
    @Column(name = "IsRealtimeReplicationReplica")
    private Boolean isRealtimeReplicationReplica;

    @Basic
    @Column(name = "ReplicationState")
    private com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState;

    /**
     * Journal size in bytes of a real-time replication replica.
     */
    @Basic
    @Column(name = "JournalSize")
    private Long journalSize;

    /**
     * Recovery point objective in seconds of a real-time replication replica.
     */
    @Basic
    @Column(name = "Rpo")
    private Integer rpo;

    /**
     * The VM's role in a fault tolerance pair; null when FT is off.
     */
    @Basic
    @Column(name = "FtRole")
    private FaultToleranceConfigInfo.ROLE ftRole;

    /**
     * The instance UUIDs of all VMs of the FT pair, comma separated.
     */
    @Basic
    @Column(name = "FtInstanceUuids")
    private String ftInstanceUuids;

    /**
     * Set on a replica only.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId")
    private OriginalInfo originalInfo;

    @ElementCollection
    @JoinTable(name = "vmware_IpAddress", joinColumns = {@JoinColumn(name = "VirtualMachineId")})
    @Column(name = "IpAddress")
    private List<String> ipAddresses = new ArrayList<>();

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualDisk> virtualDisks = new ArrayList<>();

    @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<VirtualNic> virtualNics = new ArrayList<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vmware_VirtualMachineTags", joinColumns = {@JoinColumn(name = "VirtualMachineId")},
            inverseJoinColumns = {@JoinColumn(name = "TagId")})
    private List<Tag> tags = new ArrayList<>();

    /**
     * Ordered oldest first, so the last element is the newest savepoint.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "VmwareVmSavepointId")
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @Override
    public Hierarchical getParent() {
        if (resourcePool != null) {
            return resourcePool;
        }
        return folder != null ? folder : host;
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        return host.getDiscoveryItem();
    }

    @Override
    public Datacenter getDatacenter() {
        return host.getDatacenter();
    }

    /**
     * True when the VM was discovered through the given discovery item.
     */
    public boolean isSameDiscoveryItem(final VmwareDiscoveryItem di) {
        return di != null && host != null && Objects.equals(getDiscoveryItem().getId(), di.getId());
    }

    /**
     * Takes the identity of the VM as vSphere reported it in this discovery.
     */
    public VirtualMachine updateIdentityInfo(final VmIdentityInfo identity) {
        return setName(identity.getName()).setMorId(identity.getMorId()).setUuid(identity.getHwUuid())
                .setInstanceUuid(identity.getInstanceUuid()).setLocationId(identity.getLocationId())
                .setVmPathName(identity.getVmPathName()).setGuestId(identity.getGuestId())
                .setCustomUuid(identity.getCustomUuid());
    }

    /**
     * The FT configuration of the VM, or null when FT is off.
     */
    public FaultToleranceConfigInfo getFaultToleranceConfigInfo() {
        if (ftRole == null) {
            return null;
        }
        FaultToleranceConfigInfo info = new FaultToleranceConfigInfo();
        info.setRole(ftRole);
        info.setInstanceUuid(instanceUuid);
        info.setInstanceUuids(ftInstanceUuids == null ? new String[0] : ftInstanceUuids.split(","));
        return info;
    }

    /**
     * Stores the FT configuration; null turns FT off.
     */
    public VirtualMachine updateFaultToleranceInfo(final FaultToleranceConfigInfo ftInfo) {
        ftRole = ftInfo == null ? null : ftInfo.getRole();
        ftInstanceUuids = ftInfo == null || ftInfo.getInstanceUuids() == null ? null
                : String.join(",", ftInfo.getInstanceUuids());
        return this;
    }

    /**
     * The first IP address the guest reports, or null.
     */
    public String getPrimaryIpAddress() {
        return getIpAddresses().isEmpty() ? null : getIpAddresses().get(0);
    }

    public Boolean isRealtimeReplicationReplica() {
        return isRealtimeReplicationReplica;
    }

    /**
     * The capacity of the disks that real-time replication protects, in KB.
     */
    public Long getRealtimeReplicationCapacityKb() {
        long capacity = 0;
        for (final VirtualDisk disk : virtualDisks) {
            if (disk.isRtrSupported()) {
                capacity += disk.getCapacityInKb();
            }
        }
        return capacity;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VMWARE;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.VMWARE,
                VmwareConstants.TYPE.VM.name(), getPluginIdentifier(), getName(), InventoryTypeService.toVid(this)));
    }

    /**
     * The instance UUID identifies the VM within its vCenter; the BIOS UUID stands in without it.
     */
    @Override
    public String getPluginIdentifier() {
        return instanceUuid != null ? instanceUuid : uuid;
    }

    @Override
    public List<String> getIpAddresses() {
        return ipAddresses == null ? Collections.emptyList() : ipAddresses;
    }

    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE getOsType() {
        // vSphere guest ids name the OS family: "windows9_64Guest", "winNetStandardGuest", "rhel7_64Guest".
        if (guestId == null) {
            return OS_TYPE.UNKNOWN;
        }
        String id = guestId.toLowerCase(Locale.ROOT);
        if (id.startsWith("win")) {
            return OS_TYPE.WINDOWS;
        }
        return id.startsWith("other") ? OS_TYPE.UNKNOWN : OS_TYPE.LINUX;
    }

    @Override
    public boolean isWindowsPlatform() {
        return OS_TYPE.WINDOWS == getOsType();
    }

    @Override
    public com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE getReplicationState() {
        return replicationState == null ? REPLICATION_STATE.UNKNOWN : replicationState;
    }

    @Override
    public void setReplicationState(
            final com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    @Override
    public boolean isReplica() {
        return Boolean.TRUE.equals(isReplica);
    }

    @Override
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON == powerState;
    }

    @Override
    public boolean supportsCbt() {
        return true;
    }

    @Override
    public boolean isVmTemplate() {
        return Boolean.TRUE.equals(isTemplate);
    }

    public VirtualMachine setVmTemplate(final Boolean template) {
        isTemplate = template;
        return this;
    }

    @Override
    public boolean isClustered() {
        return cluster != null;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        return Collections.emptyList();
    }

    @Override
    public Long getCapacityKb() {
        long capacity = 0;
        for (final VirtualDisk disk : virtualDisks) {
            capacity += disk.getCapacityInKb();
        }
        return capacity;
    }

    @Override
    public Long getAllocatedKb() {
        long allocated = 0;
        for (final VirtualDisk disk : virtualDisks) {
            allocated += disk.getAllocatedInKb() == null ? 0 : disk.getAllocatedInKb();
        }
        return allocated;
    }

    @Override
    public Collection<String> getStorages() {
        final Set<String> storages = new LinkedHashSet<>();
        for (final VirtualDisk disk : virtualDisks) {
            if (disk.getDatastore() != null) {
                storages.add(disk.getDatastore().getName());
            }
        }
        return storages;
    }

    @Override
    public Collection<String> getNetworks() {
        final Set<String> networks = new LinkedHashSet<>();
        for (final VirtualNic nic : virtualNics) {
            if (nic.getNetwork() != null) {
                networks.add(nic.getNetwork().getName());
            }
        }
        return networks;
    }

    @Override
    public String getSubType() {
        return isVmTemplate() ? VM_TYPE_FILTER.VM_TEMPLATE.name() : VM_TYPE_FILTER.VM.name();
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

    @Override
    public TransporterHost getProxyTransporterFromVm(final GenericResolver gr) throws Exception {
        return VmwareUtils.getProxyTransporter(gr, gr.reattach(getDiscoveryItem()));
    }

    @Override
    public String toString() {
        // Only the VM's own columns, so logging does not touch lazy relations.
        return "VirtualMachine{id=" + id + ", name='" + name + "', morId='" + morId + "', uuid='" + uuid + "'}";
    }
}
