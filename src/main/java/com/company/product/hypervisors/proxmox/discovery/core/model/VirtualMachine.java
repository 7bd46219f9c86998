package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.utils.DatetimeUtils;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "ProxmoxVirtualMachine")
@Table(name = "proxmox_VirtualMachines")
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachine implements com.company.product.services.hypervisor.interfaces.VirtualMachine, DiscoveryItemAware<ProxmoxDiscoveryItem>,
                UnsupportedChildVersionTrackingAware, ProxyTransporterAware, CanAssignToTenant {

        /**
         * Property names and paths for criteria queries. The dotted ones (COLUMN_DI,
         * COLUMN_CLUSTER) join through host.
         */
        public static final String COLUMN_BIOS_SERIAL_NUMBER = "biosSerialNumber";
        public static final String COLUMN_BIOS_GUID = "biosGuid";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_VM_ID = "vmId";
        public static final String COLUMN_HOST = "host";
        public static final String COLUMN_DI = COLUMN_HOST + ".discoveryItem";
        public static final String COLUMN_VIRTUAL_NICS = "virtualNics";
        public static final String COLUMN_VIRTUAL_DISKS = "virtualDisks";
        public static final String COLUMN_LOCATION = "configLocation";
        public static final String COLUMN_CLUSTER = COLUMN_HOST + ".cluster";
        public static final String IS_TEMPLATE_COLUMN = "isTemplate";
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "Id")
        private Long id;

        /**
         * Required and lazily loaded. getParent, getDiscoveryItem and both version checks
         * dereference it, so they need it loaded or an open session.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "HostId", nullable = false)
        private ProxmoxHost host;

        @Basic
        @Column(name = "Name", nullable = false)
        private String name;

        @Basic
        @Column(name = "Supported", nullable = false)
        @Getter
        private Boolean supported;

        @Basic
        @Column(name = "Uuid", nullable = false)
        private String uuid;

        @Basic
        @Column(name = "VmId", nullable = false)
        @Getter
        private Long vmId;

        @Basic
        @Column(name = "Condition", nullable = false)
        private Hierarchical.CONDITION condition;

        @Basic
        @Column(name = "PowerState", nullable = true)
        private VmSummaryProvider.POWER_STATE powerState;

        @Basic
        @Column(name = "Size", nullable = false)
        @Getter
        private Long size;

        @Basic
        @Column(name = "CoreCount", nullable = false)
        @Getter
        private Integer coreCount;

        @Basic
        @Column(name = "MemorySize", nullable = false)
        @Getter
        private Long memorySize;

        @Basic
        @Column(name = "MasterTenantVid")
        private String masterTenantVid;

        /**
         * Owned by VirtualDisk.installedInVm. With cascade ALL and orphanRemoval, a disk dropped
         * from this list is deleted on flush.
         */
        @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
        @OrderBy(clause = "name")
        @Getter
        @Setter(AccessLevel.NONE)
        private List<VirtualDisk> virtualDisks;

        @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
        @OrderBy(clause = "name")
        @Getter
        private List<VirtualNic> virtualNics;

        /**
         * Ordered oldest first, so the last element is the newest savepoint. getLastSavepoint and
         * getLastSavepointUuid depend on this order.
         */
        @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
        @JoinColumn(name = "ProxmoxVmSavepointId", nullable = true)
        @OrderBy(clause = "created ASC")
        @Setter
        private List<Savepoint> savepoints;

        /**
         * May be null on a fresh instance; getIpAddresses hides that behind an empty list.
         */
        @ElementCollection
        @JoinTable(name = "proxmox_IpAddress",
                                        joinColumns = { @JoinColumn(name = "ProxmoxVirtualMachineId") })
        @Column(name = "IpAddress")
        @Getter
        private List<String> ipAddress;

        @Basic
        @Column(name = "OsType", nullable = true)
        private String osType;

        @Basic
        @Column(name = "Clustered", nullable = false)
        @Getter
        private Boolean clustered;

        @Basic
        @Column(name = "IsReplica", nullable = false)
        @Getter
        private Boolean isReplica;

        @Column(name = "Added")
        @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
        @Getter
        private DateTime added;

        @Column(name = "Updated")
        @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
        private DateTime updated;

        @Basic
        @Column(name = "isTemplate", nullable = false)
        @Getter
        private Boolean isTemplate;

        @Basic
        @Column(name = "ReplicationState", nullable = true)
        private com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState;

        @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
        @JoinColumn(name = "OriginalInfoId", nullable = true)
        @Getter
        @Setter
        private OriginalInfo originalInfo;

        @Override
        public boolean isAccessible() {
                // Accessible only when this VM's condition is normal and the host chain above it
                // is accessible too.
                return getCondition().isNormal() && getParent().isAccessible();
        }

        @Override
        public CommonConstants.HvType getHvType() {
                return CommonConstants.HvType.PROXMOX;
        }

        @Override
        public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
                // The unit id joins the name's hash code and the uuid. For name "a" (hash 97) it
                // reads "97_" followed by the uuid, so renaming a VM changes its licensed unit id.
                return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.PROXMOX,
                                                ProxmoxConstants.TYPE.PROXMOX_VM.name(),
                                                name.hashCode() + "_" + getUuid(), getName(),
                                                InventoryTypeService.toVid(this)));
        }

        @Override
        public String getPluginIdentifier() {
                return getUuid();
        }

        @Override
        public ProxmoxHost getHost() {
                return host;
        }

        @Override
        public Hierarchical getParent() {
                return host;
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
        public Long getId() {
                return id;
        }

        @Override
        public String getName() {
                return name;
        }

        @Override
        public Long getCapacityKb() {
                // Sums disk capacities; a VM with no disks reports 0.
                long size = 0;
                for (final VirtualDisk item : getVirtualDisks()) {
                        size += item.getCapacityInKb();
                }
                return size;
        }

        @Override
        public Long getAllocatedKb() {
                // Allocation is not tracked for Proxmox; the NO_DATA marker is returned.
                return (long) CommonConstants.NO_DATA;
        }

        @Override
        public VmSummaryProvider.POWER_STATE getPowerState() {
                return powerState;
        }

        @Override
        public Collection<String> getStorages() {
                // The set keeps each storage name once when several disks share a storage. Every
                // disk is expected to have a storage.
                final Set<String> storages = new HashSet<>(getVirtualDisks().size());
                for (final VirtualDisk item : getVirtualDisks()) {
                        storages.add(item.getStorage().getName());
                }
                return storages;
        }

        @Override
        public Collection<String> getNetworks() {
                final Set<String> networks = new HashSet<>(getVirtualNics().size());
                for (final VirtualNic item : getVirtualNics()) {
                        // NICs with no network attached are skipped rather than adding a null
                        // name.
                        if (item.getNetwork() != null) {
                                networks.add(item.getNetwork().getName());
                        }
                }
                return networks;
        }

        @Override
        public String getSubType() {
                // A null isTemplate is reported as a plain VM.
                return Boolean.TRUE.equals(isTemplate) ? ProxmoxConstants.VM_TYPE.TEMPLATE.toString()
                                : ProxmoxConstants.VM_TYPE.VM.toString();
        }

        @Override
        public boolean isVmTemplate() {
                // Unboxes isTemplate. The non-null column keeps it set for persisted rows.
                return getVmTemplate();
        }

        @Override
        public DateTime getAdded() {
                return added;
        }

        @Override
        public DateTime getUpdated() {
                return updated;
        }

        @Override
        public VirtualMachine setUpdated(final DateTime updated) {
                this.updated = updated;
                return this;
        }

        @Override
        public String getUuid() {
                return uuid;
        }

        @Override
        public List<VirtualDisk> getVirtualDisks() {
                return virtualDisks;
        }

        @Override
        public List<? extends Volume> getVirtualVolumes() {
                return null;
        }

        public VirtualMachine setVirtualDisks(final List<VirtualDisk> virtualDisks) {
                this.virtualDisks = virtualDisks;
                return this;
        }

        @Override
        public List<VirtualNic> getVirtualNics() {
                return virtualNics;
        }

        @Override
        public ProxmoxDiscoveryItem getDiscoveryItem() {
                return host.getDiscoveryItem();
        }

        @Override
        public List<String> getIpAddresses() {
                return ipAddress == null ? Collections.emptyList() : ipAddress;
        }

        public void setIpAddresses(final List<String> ipAddresses) {
                ipAddress = ipAddresses;
        }

        @Override
        public com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE getOsType() {
                // No OS type gives UNKNOWN. Any other value that is not recognised as Windows is
                // reported as LINUX.
                if (osType == null) {
                        return com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.UNKNOWN;
                }
                return ProxmoxUtils.isWindowsPlatform(osType)
                                ? com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS
                                : com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.LINUX;
        }

        @Override
        public boolean isWindowsPlatform() {
                return getOsType().equals(com.company.product.services.hypervisor.interfaces.VirtualMachine.OS_TYPE.WINDOWS);
        }

        @Override
        public com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE getReplicationState() {
                // A missing replication state is reported as UNKNOWN instead of null.
                if (replicationState == null) {
                        return com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.UNKNOWN;
                }
                return replicationState;
        }

        @Override
        public void setReplicationState(
                        final com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState) {
                this.replicationState = replicationState;
        }

        @Override
        public boolean isReplica() {
                return isReplica;
        }

        @Override
        public Boolean getCbtEnabled() {
                // Follows supportsCbt, so it is always true.
                return supportsCbt();
        }

        @Override
        public boolean supportsCbt() {
                return true;
        }

        @Override
        public boolean isPoweredOn() {
                // A null power state counts as not powered on.
                return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
        }

        public VirtualMachine setIsReplica(final Boolean isReplica) {
                this.isReplica = isReplica;
                return this;
        }

        @Override
        public boolean isClustered() {
                return clustered;
        }

        @Override
        public String toString() {
                // Prints only the VM's own columns, so logging it does not touch the lazy host or
                // the child collections.
                return "VirtualMachine" + "{" + "id=" + id + ", name='" + name + '\'' + ", uuid='" + uuid + '\''
                                + ", vmId='" + vmId + '\'' + '}';
        }

        @Override
        public UnsupportedVersionTrackingAware getFirstItemCheck() {
                // proxmox is tracked on cluster level
                return getHost().getCluster();
        }

        /**
         * The host is checked after the cluster.
         */
        @Override
        public UnsupportedVersionTrackingAware getSecondItemCheck() {
                return getHost();
        }

        @Override
        public List<Savepoint> getSavepoints() {
                return savepoints;
        }

        public void setSavepoints(final List<Savepoint> savepoints) {
                this.savepoints = savepoints;
        }

        @Override
        public String getLastSavepointUuid() {
                // Null or empty savepoints give null. Otherwise the last element is the newest,
                // per the created ASC ordering.
                if (savepoints == null || savepoints.size() == 0) {
                        return null;
                }
                final Savepoint savepoint = savepoints.get(savepoints.size() - 1);
                return savepoint.getUuid();
        }

        @Override
        public Savepoint getLastSavepoint() {
                return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
        }

        public Boolean getVmTemplate() {
                return isTemplate;
        }

        public VirtualMachine setVmTemplate(final Boolean template) {
                isTemplate = template;
                return this;
        }

        public VirtualMachine setOriginalInfo(final OriginalInfo originalInfo) {
                this.originalInfo = originalInfo;
                return this;
        }

        @Override
        public TransporterHost getProxyTransporterFromVm(final GenericResolver gr) throws Exception {
                return ProxmoxUtils.getProxyTransporterFromVm(gr, this);
        }

        @Override
        public VirtualMachine cloneInstance(final String masterTenantVid) {
                // The copy gets the source uuid and the given tenant vid, then update() fills the
                // scalar fields. Id, host, disks, NICs, savepoints, replication state and
                // originalInfo are not copied.
                final VirtualMachine vm = new VirtualMachine().setUuid(getUuid()).setMasterTenantVid(masterTenantVid);
                vm.update(this);
                return vm;
        }

        @Override
        public VirtualMachine updateItem(final Identifiable newItem) {
                // newItem must be a Proxmox VirtualMachine; any other type fails the cast.
                update((VirtualMachine) newItem);
                return this;
        }

        @Override
        public String getMasterTenantVid() {
                return masterTenantVid;
        }

        private void update(final VirtualMachine vm) {
                // Copies scalar fields only. Child collections, host, savepoints and originalInfo
                // keep their current values. The ipAddress list is assigned by reference. osType
                // receives the enum name from getOsType(), not the raw value from discovery.
                // updated is stamped with the current time, not the source's.
                setName(vm.getName()).setUuid(vm.getUuid()).setSize(vm.getSize()).setSupported(vm.getSupported())
                                .setPowerState(vm.getPowerState()).setClustered(vm.getClustered())
                                .setCoreCount(vm.getCoreCount()).setIpAddress(vm.getIpAddress())
                                .setMemorySize(vm.getMemorySize()).setOsType(vm.getOsType().toString())
                                .setVmId(vm.getVmId()).setIsReplica(vm.isReplica()).setIsTemplate(vm.getIsTemplate())
                                .setAdded(vm.getAdded()).setUpdated(DatetimeUtils.getCurrentDatetime());

                // Set on its own line because setCondition overrides an interface method that
                // returns void, so it cannot join the chain.
                setCondition(vm.getCondition());
        }

        /**
         * Choices for listing plain VMs, templates, or both.
         */
        public enum VM_TYPE_FILTER {
                ALL, VM, VM_TEMPLATE
        }
}
