/*
 * Persists one discovered physical machine (Linux, Windows or AIX) as a JPA entity and presents it
 * through the hypervisor-neutral VirtualMachine contract, so physical machines can be handled like
 * virtual ones. Fields are mapped directly, and the entity is held in a read-write second-level
 * cache. The machine owns its CPU, NIC, disk, volume and video-adapter rows, which are loaded
 * lazily, while its IP strings live in a separate collection table. Sizes, core counts, networks
 * and licensing identifiers are computed from those children or from biosGuid. VirtualMachine
 * features that do not apply return fixed values or throw FeatureNotSupportedException. Tenant
 * cloning and in-place updates both go through the private update method.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "PhysicalMachine")
@Table(name = "physical_Machines")
@Access(AccessType.FIELD)

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalMachine implements VirtualMachine, CanAssignToTenant, UnsupportedChildVersionTrackingAware, UnsupportedVersionTrackingAware, DiscoveryItemAware<PhysicalDiscoveryItem>, ProxyTransporterAware {

    /**
     * These constants hold Java attribute names, not database column names: COLUMN_HOST_NAME is
     * "hostName", while the mapped column is "HostName".
     */
    public static final String COLUMN_BIOS_GUID = "biosGuid";
    public static final String COLUMN_HOST_NAME = "hostName";
    public static final String COLUMN_HOSTNAME_OR_IP = "hostnameOrIp";
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    public static final String COLUMN_TYPE = "type";
    public enum TYPE {
        LINUX, WINDOWS, AIX
    }



    /**
     * Stored by ordinal like TYPE, so the constant order must stay fixed.
     */
    public enum BIOS_TYPE {
        BIOS, UEFI
    }

    /**
     * With IDENTITY generation the database assigns the key on insert, so a new or cloned instance
     * has a null id until it is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is nullable, but isAccessible dereferences this field, so that method needs a
     * discovery item set. getParent returns the same object.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = true)
    private PhysicalDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Required column. getIpAddresses and getHostNameOrIps return it as their only element.
     */
    @Basic
    @Column(name = "HostnameOrIp", nullable = false)
    private String hostnameOrIp;

    @Basic
    @Column(name = "HostName", nullable = true)
    private String hostName;

    @Basic
    @Column(name = "OsName", nullable = true)
    private String osName;

    @Basic
    @Column(name = "OsVersion", nullable = true)
    private String osVersion;

    @Basic
    @Column(name = "OsDisplayVersion", nullable = true)
    private String osDisplayVersion;

    /**
     * Serves as getUuid and getPluginIdentifier. It is also the first-choice licensing identifier
     * and the value matched against a savepoint's hardware UUID.
     */
    @Basic
    @Column(name = "BiosGuid", nullable = true)
    private String biosGuid;

    @Basic
    @Column(name = "BiosType", nullable = true)
    private BIOS_TYPE biosType;

    /**
     * The private update method does not copy this field, so clones and updates keep their
     * existing architecture.
     */
    @Basic
    @Column(name = "cpuArchitecture", nullable = true)
    private ApiConstants.ARCH cpuArchitecture;

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "MemoryType", nullable = true)
    private String memoryType;

    /**
     * isAccessible calls isNormal on this value, so it must be non-null whenever accessibility is
     * checked.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @ManyToOne
    @JoinColumn(name = "PhysicalMachineGroupId", nullable = false)
    private PhysicalMachineGroup physicalMachineGroup;

    /**
     * The child side owns the link through mappedBy, so each Cpu must reference this machine for
     * the foreign key to be written. Cascade ALL with orphan removal deletes rows for elements
     * removed from the list. The list loads lazily, so reading it needs an open persistence
     * context.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "id ASC")
    private List<Cpu> cpus;

    /**
     * The NIC order by name is the order used by getIpAddressOfNics.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "name ASC")
    private List<Nic> nics;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "name ASC")
    private List<Disk> disks;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "name ASC")
    private List<Volume> volumes;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "physicalMachine")
    @OrderBy(clause = "name ASC")
    private List<VideoAdapter> videoAdapters;

    /**
     * Converted by the named custom Hibernate type rather than a standard temporal mapping.
     * cloneInstance sets it to the current time.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Stored independently of getCoreCountOfCpus, which sums the CPU rows; no code here keeps the
     * two equal.
     */
    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    /**
     * Stored independently of getCapacityKb, which is computed from the disk rows.
     */
    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    /**
     * Rows live in physical_IpAddress, keyed by PhysicalMachineId. This list is not what
     * getIpAddresses returns.
     */
    @ElementCollection
    @CollectionTable(name = "physical_IpAddress", joinColumns = @JoinColumn(name = "PhysicalMachineId"))
    @Column(name = "IpAddress")
    private List<String> ipAddress;

    /**
     * Set by cloneInstance for the tenant copy. It is the second-choice licensing identifier.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public PhysicalMachine setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public PhysicalMachine setType(TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public PhysicalMachine setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public PhysicalDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public PhysicalMachine setDiscoveryItem(PhysicalDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public String getHostnameOrIp() {
        return hostnameOrIp;
    }

    public PhysicalMachine setHostnameOrIp(String hostnameOrIp) {
        this.hostnameOrIp = hostnameOrIp;
        return this;
    }
    
    public PhysicalMachineGroup getPhysicalMachineGroup() {
        return physicalMachineGroup;
    }

    public PhysicalMachine setPhysicalMachineGroup(PhysicalMachineGroup physicalMachineGroup) {
        this.physicalMachineGroup = physicalMachineGroup;
        return this;
    }

    public String getHostName() {
        return hostName;
    }

    public PhysicalMachine setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public String getOsName() {
        return osName;
    }

    public PhysicalMachine setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public PhysicalMachine setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getOsDisplayVersion() {
        return osDisplayVersion;
    }

    public PhysicalMachine setOsDisplayVersion(String osDisplayVersion) {
        this.osDisplayVersion = osDisplayVersion;
        return this;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public PhysicalMachine setBiosGuid(String biosGuid) {
        this.biosGuid = biosGuid;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public PhysicalMachine setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public List<Cpu> getCpus() {
        return cpus;
    }

    public PhysicalMachine setCpus(List<Cpu> cpus) {
        this.cpus = cpus;
        return this;
    }

    /**
     * A null list yields Collections.emptyList(), which is immutable. Callers must use the setter
     * to add addresses.
     */
    public List<String> getIpAddress() {
        return ipAddress == null ? Collections.emptyList() : ipAddress;
    }

    public PhysicalMachine setIpAddress(List<String> ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    public PhysicalMachine setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }

    public List<VideoAdapter> getVideoAdapters() {
        return videoAdapters;
    }

    public PhysicalMachine setVideoAdapters(List<VideoAdapter> videoAdapters) {
        this.videoAdapters = videoAdapters;
        return this;
    }

    public BIOS_TYPE getBiosType() {
        return biosType;
    }

    public PhysicalMachine setBiosType(BIOS_TYPE biosType) {
        this.biosType = biosType;
        return this;
    }

    @Override
    public ApiConstants.ARCH getCpuArchitecture() {
        return cpuArchitecture;
    }

    public PhysicalMachine setCpuArchitecture(ApiConstants.ARCH cpuArchitecture) {
        this.cpuArchitecture = cpuArchitecture;
        return this;
    }

    /**
     * Sums each disk's capacity and returns 0 when disks is null or empty. For example, disks of
     * 1,048,576 KB and 524,288 KB give 1,572,864 KB. Reading disks triggers its lazy load.
     */
    @Override
    public Long getCapacityKb() {
        long sizeInKb = 0;
        if (disks != null) {
            for (Disk disk : disks) {
                sizeInKb += disk.getCapacityInKb();
            }
        }
        return sizeInKb;
    }

    @Override
    public Long getAllocatedKb() {
        // No allocation figure exists for a physical machine, so the shared NO_DATA marker is
        // widened to long.
        return (long) CommonConstants.NO_DATA;
    }

    /**
     * Adds up the per-CPU core counts. For example, CPUs with 4 and 8 cores give 12, and a null
     * list gives 0.
     */
    public Integer getCoreCountOfCpus() {
        Integer coreCount = 0;
        if (cpus != null) {
            for (Cpu cpu : cpus) {
                coreCount += cpu.getCoreCount();
            }
        }
        return coreCount;
    }

    /**
     * Keeps the first occurrence of each NIC IP, in NIC name order. IPs A, B, A yield [A, B]. A
     * null IP is added at most once, because ArrayList.contains matches null.
     */
    public List<String> getIpAddressOfNics() {
        List<String> ipAddressList = new ArrayList<>();
        if (nics != null) {
            for (Nic nic : nics) {
                if (!ipAddressList.contains(nic.getIp())) {
                    ipAddressList.add(nic.getIp());
                }
            }
        }
        return ipAddressList;
    }


    /**
     * Always null, so isPoweredOn always reports false.
     */
    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return null;
    }

    @Override
    public Collection<String> getStorages() {
        return null;
    }

    /**
     * Collects NIC names, not IPs, into an unordered set, so duplicate names collapse. It returns
     * null, not an empty set, when nics is null.
     */
    @Override
    public Collection<String> getNetworks() {
        if (getNics() == null) {
            return null;
        }
        Set<String> networks = new HashSet<>(getNics().size());
        for (Nic nic : getNics()) {
            networks.add(nic.getName());
        }
        return networks;
    }

    /**
     * Calls name() on type, so type must be set first.
     */
    @Override
    public String getSubType() {
        return type.name();
    }

    public List<Nic> getNics() {
        return nics;
    }

    public PhysicalMachine setNics(List<Nic> nics) {
        this.nics = nics;
        return this;
    }

    public List<Disk> getDisks() {
        return disks;
    }

    public PhysicalMachine setDisks(List<Disk> disks) {
        this.disks = disks;
        return this;
    }

    @Override
    public DateTime getAdded() {
        return added;
    }

    public PhysicalMachine setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public PhysicalMachine setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Integer getCoreCount() {
        return coreCount;
    }

    public PhysicalMachine setCoreCount(Integer coreCount) {
        this.coreCount = coreCount;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public PhysicalMachine setSize(Long size) {
        this.size = size;
        return this;
    }

    public String getMemoryType() {
        return memoryType;
    }

    public PhysicalMachine setMemoryType(String memoryType) {
        this.memoryType = memoryType;
        return this;
    }

    /**
     * Defined as the negation of isPhysicalWorkstation, so every machine is exactly one of server
     * or workstation. The split depends only on osName.
     */
    public boolean isPhysicalServer() {
        return !isPhysicalWorkstation();
    }

    public boolean isPhysicalWorkstation() {
        return PhysicalUtils.isPhysicalWorkstation(getOsName());
    }
    
    @Override
    public Hierarchical getParent() {
        return  discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // True only when this machine's condition is normal and its discovery item is accessible.
        // Both condition and discoveryItem must be non-null.
        return getCondition().isNormal() && discoveryItem.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public VirtualHost getHost() {
        return null;
    }

    @Override
    public Savepoint getLastSavepoint() {
        return null;
    }

    /**
     * Hands out the live, possibly null disk list. getVirtualNics, by contrast, always returns an
     * empty list.
     */
    @Override
    public List<? extends VmVirtualDisk> getVirtualDisks() {
        return disks;
    }

    @Override
    public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
            return volumes;
    }

    /**
     * Applies only to Windows machines with a loaded volume list. It returns true at the first
     * volume whose file system is null or blank. Windows volumes "NTFS" and " " return true on the
     * second volume, while a Linux machine always returns false.
     */
    @Override
    public boolean isRefreshRequiredBeforeJobRun() {
        if (TYPE.WINDOWS != type || volumes == null) {
            return false;
        }
        for (Volume volume : volumes) {
            String fileSystem = volume.getFileSystem();
            if (fileSystem == null || fileSystem.isBlank()) {
                return true;
            }

        }
        return false;
    }

    @Override
    public List<? extends VmVirtualNic> getVirtualNics() {
        return Collections.emptyList();
    }

    /**
     * Replication state is unsupported here, so both the getter and the setter throw.
     */
    @Override
    public REPLICATION_STATE getReplicationState() {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // The server or workstation split becomes the license type name.
        PhysicalConstants.PM_TYPE physicalType = isPhysicalServer() ? PhysicalConstants.PM_TYPE.PM_SERVER : PhysicalConstants.PM_TYPE.PM_WORKSTATION;
        String licensingIdentifier;
        // The identifier falls back from a non-blank biosGuid, to a non-blank masterTenantVid, to
        // the inventory vid. Blankness is tested after trim, but the untrimmed value is used, so a
        // biosGuid of "  " falls through.
        if (biosGuid != null && !biosGuid.trim().isEmpty()) {
            licensingIdentifier = biosGuid;
        }else if (masterTenantVid != null && !masterTenantVid.trim().isEmpty()) {
            licensingIdentifier = masterTenantVid;
        }else{
            licensingIdentifier = InventoryTypeService.toVid(this);
        }

        // Returns a single-element set. The inventory vid is always passed as the last argument,
        // whichever identifier was chosen.
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.PHYSICAL, physicalType.name(), licensingIdentifier, getName(), InventoryTypeService.toVid(this)));
    }

    @Override
    public String getUuid() {
        return biosGuid;
    }

    @Override
    public String getLastSavepointUuid() {
        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return null;
    }

    @Override
    public String getPluginIdentifier() {
        return getBiosGuid();
    }

    /**
     * Returns only hostnameOrIp, not the stored ipAddress list or the NIC IPs.
     */
    @Override
    public List<String> getIpAddresses() {
        return getHostNameOrIps();
    }

    public List<String> getHostNameOrIps() {
        return CollectionUtils.arl(hostnameOrIp);
    }

    /**
     * LINUX is the default branch, so any TYPE other than WINDOWS or AIX maps to LINUX. A null
     * type makes the switch throw NullPointerException.
     */
    @Override
    public OS_TYPE getOsType() {
        switch (getType()) {

            case WINDOWS:
                return OS_TYPE.WINDOWS;

            case AIX:
                return OS_TYPE.AIX;

            default:
                return OS_TYPE.LINUX;
        }
    }

    @Override
    public boolean isWindowsPlatform() {
        return (getOsType().equals(OS_TYPE.WINDOWS));
    }

    @Override
    public boolean isReplica() {
        return false;
    }

    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        // The savepoint must be non-null. It matches only when its hardware UUID is non-null and
        // exactly equal (case-sensitive) to biosGuid.
        return savepoint.getHwUuid() != null && savepoint.getHwUuid().equals(getBiosGuid());
    }

    /**
     * Returns at the first cluster disk found, and returns false when disks is null.
     */
    public boolean hasClusterDisk(){
        if(disks!=null){
            for(Disk disk: disks){
                if(disk.isClusterDisk())
                    return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints only scalar fields, so calling toString never initializes the lazy child lists or
        // the related entities.
        return "PhysicalMachine{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", hostnameOrIp='" + hostnameOrIp + '\'' +
                ", hostName='" + hostName + '\'' +
                ", osName='" + osName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", osDisplayVersion='" + osDisplayVersion + '\'' +
                ", biosType='" + biosType + '\'' +
                ", biosGuid='" + biosGuid + '\'' +
                ", memorySize='" + memorySize + '\'' +
                ", memoryType='" + memoryType + '\'' +
                '}';
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public PhysicalMachine setMasterTenantVid (String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy has no id, so it persists as a new row. update then copies the scalar
        // attributes and stamps updated. Child lists, the group, the discovery item, ipAddress and
        // cpuArchitecture are not copied, so the clone starts without them.
        PhysicalMachine physicalMachine = new PhysicalMachine()
                .setMasterTenantVid(masterTenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        physicalMachine.update(this);
        return physicalMachine;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException for any other Identifiable. Fields change in place
        // and the same instance is returned.
        this.update((PhysicalMachine) newItem);
        return this;
    }

    private void update(PhysicalMachine physicalMachine) {
        // Null values in the source overwrite existing values. updated is set to the current time,
        // not taken from the source.
        this.setBiosGuid(physicalMachine.getBiosGuid()).setBiosType(physicalMachine.getBiosType()).setCoreCount(physicalMachine.getCoreCount())
                .setHostName(physicalMachine.getHostName()).setHostnameOrIp(physicalMachine.getHostnameOrIp()).setMemorySize(physicalMachine.getMemorySize())
                .setMemoryType(physicalMachine.getMemoryType()).setName(physicalMachine.getName()).setOsName(physicalMachine.getOsName()).setOsVersion(physicalMachine.getOsVersion())
                .setOsDisplayVersion(physicalMachine.getOsDisplayVersion()).setSize(physicalMachine.getSize()).setType(physicalMachine.getType()).setUpdated(DatetimeUtils.getCurrentDatetime());
        // Called on its own line because setCondition returns void and cannot join the fluent
        // chain.
        this.setCondition(physicalMachine.getCondition());
    }

    @Override
    public boolean isUnsupported() {
        // The tracking check uses osName and osVersion, and getTrackingKey returns the same
        // osVersion.
        return PhysicalUtils.isAboveMaximumSupportedOsVersion(getOsName(), getOsVersion());
    }

    @Override
    public String getTrackingKey() {
        return this.getOsVersion();
    }

    /**
     * With no child items, this machine is its own first check and has no second check.
     */
    @Override
    public boolean hasChildItem() {
        return false;
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        return this;
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return null;
    }

     // CBT Interface
    @Override
    public Boolean getCbtEnabled() {
        // Changed-block tracking is always reported as off and unsupported.
        return false;
    }

    @Override
    public boolean supportsCbt() {
        return false;
    }

    @Override
    public TransporterHost getProxyTransporterFromVm(GenericResolver gr) throws Exception {
        // Proxy transporter resolution is delegated to PhysicalUtils with the caller's resolver.
        // Any exception it throws propagates.
        return PhysicalUtils.getProxyTransporterFromVm(gr, this);
    }

    @Override
    public boolean isPoweredOn() {
        // getPowerState always returns null here, so this comparison is always false.
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }
}
