package com.company.product.services.hypervisor.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A VM of a hypervisor, with the columns and rules shared by the VM entities of the hypervisor types; each names its
 * own entity and table and adds its host, savepoints, IP addresses and what it tells of its type. The setters return
 * the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Accessors(chain = true)
@Access(AccessType.FIELD)
public abstract class AbstractVirtualMachine<T extends AbstractVirtualMachine<T, K, N, O>, K extends VmVirtualDisk,
                N extends VmVirtualNic, O> implements com.company.product.services.hypervisor.interfaces.VirtualMachine,
                UnsupportedChildVersionTrackingAware, ProxyTransporterAware, CanAssignToTenant {

        public static final String COLUMN_BIOS_SERIAL_NUMBER = "biosSerialNumber";
        public static final String COLUMN_BIOS_GUID = "biosGuid";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_UUID = "uuid";
        public static final String COLUMN_VIRTUAL_NICS = "virtualNics";
        public static final String COLUMN_VIRTUAL_DISKS = "virtualDisks";
        public static final String COLUMN_LOCATION = "configLocation";
        public static final String IS_TEMPLATE_COLUMN = "isTemplate";

        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "Id")
        private Long id;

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
        @Column(name = "Condition", nullable = false)
        private Hierarchical.CONDITION condition;

        @Basic
        @Column(name = "PowerState", nullable = true)
        private VmSummaryProvider.POWER_STATE powerState;

        @Basic
        @Column(name = "Size", nullable = false)
        @Getter
        private Long size = 0L;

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
        private List<K> virtualDisks;

        @OneToMany(mappedBy = "installedInVm", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
        @OrderBy(clause = "name")
        @Getter
        private List<N> virtualNics;

        @Basic
        @Column(name = "OsType", nullable = true)
        private String osType;

        @Basic
        @Column(name = "Clustered", nullable = false)
        @Getter
        private Boolean clustered = false;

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
        private Boolean isTemplate = false;

        @Basic
        @Column(name = "ReplicationState", nullable = true)
        private com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE replicationState;

        @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
        @JoinColumn(name = "OriginalInfoId", nullable = true)
        @Getter
        private O originalInfo;

        /**
         * A new instance of the entity's own type.
         */
        protected abstract T newInstance();

        /**
         * The guest IP addresses as stored; may be null on a fresh instance.
         */
        public abstract List<String> getIpAddress();

        public abstract T setIpAddress(List<String> ipAddress);

        /**
         * The OS type as discovery reported it; getOsType tells what it is.
         */
        protected String getReportedOsType() {
                return osType;
        }

        @SuppressWarnings("unchecked")
        private T self() {
                return (T) this;
        }

        public T setId(final Long id) {
                this.id = id;
                return self();
        }

        public T setName(final String name) {
                this.name = name;
                return self();
        }

        public T setSupported(final Boolean supported) {
                this.supported = supported;
                return self();
        }

        public T setUuid(final String uuid) {
                this.uuid = uuid;
                return self();
        }

        public T setPowerState(final VmSummaryProvider.POWER_STATE powerState) {
                this.powerState = powerState;
                return self();
        }

        public T setSize(final Long size) {
                this.size = size;
                return self();
        }

        public T setCoreCount(final Integer coreCount) {
                this.coreCount = coreCount;
                return self();
        }

        public T setMemorySize(final Long memorySize) {
                this.memorySize = memorySize;
                return self();
        }

        public T setMasterTenantVid(final String masterTenantVid) {
                this.masterTenantVid = masterTenantVid;
                return self();
        }

        public T setVirtualNics(final List<N> virtualNics) {
                this.virtualNics = virtualNics;
                return self();
        }

        public T setOsType(final String osType) {
                this.osType = osType;
                return self();
        }

        public T setClustered(final Boolean clustered) {
                this.clustered = clustered;
                return self();
        }

        public T setAdded(final DateTime added) {
                this.added = added;
                return self();
        }

        public T setIsTemplate(final Boolean isTemplate) {
                this.isTemplate = isTemplate;
                return self();
        }

        @Override
        public boolean isAccessible() {
                // Accessible only when this VM's condition is normal and the host chain above it
                // is accessible too.
                return getCondition().isNormal() && getParent().isAccessible();
        }

        @Override
        public String getPluginIdentifier() {
                return getUuid();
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
                if (getVirtualDisks() == null) {
                        return size;
                }
                for (final K item : getVirtualDisks()) {
                        size += item.getCapacityInKb();
                }
                return size;
        }

        @Override
        public Long getAllocatedKb() {
                // Allocation is not tracked; the NO_DATA marker is returned.
                return (long) CommonConstants.NO_DATA;
        }

        @Override
        public VmSummaryProvider.POWER_STATE getPowerState() {
                return powerState;
        }

        @Override
        public Collection<String> getNetworks() {
                final Set<String> networks = new HashSet<>(getVirtualNics().size());
                for (final N item : getVirtualNics()) {
                        // NICs with no network attached are skipped rather than adding a null
                        // name.
                        if (item.getNetwork() != null) {
                                networks.add(item.getNetwork().getName());
                        }
                }
                return networks;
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
        public T setUpdated(final DateTime updated) {
                this.updated = updated;
                return self();
        }

        @Override
        public String getUuid() {
                return uuid;
        }

        @Override
        public List<K> getVirtualDisks() {
                return virtualDisks;
        }

        @Override
        public List<? extends Volume> getVirtualVolumes() {
                return null;
        }

        public T setVirtualDisks(final List<K> virtualDisks) {
                this.virtualDisks = virtualDisks;
                return self();
        }

        @Override
        public List<N> getVirtualNics() {
                return virtualNics;
        }

        @Override
        public List<String> getIpAddresses() {
                return getIpAddress() == null ? Collections.emptyList() : getIpAddress();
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

        public T setIsReplica(final Boolean isReplica) {
                this.isReplica = isReplica;
                return self();
        }

        @Override
        public boolean isClustered() {
                return clustered;
        }

        @Override
        public String getLastSavepointUuid() {
                // Null or empty savepoints give null. Otherwise the last element is the newest,
                // per the created ASC ordering.
                final List<Savepoint> savepoints = getSavepoints();
                if (savepoints == null || savepoints.size() == 0) {
                        return null;
                }
                final Savepoint savepoint = savepoints.get(savepoints.size() - 1);
                return savepoint.getUuid();
        }

        @Override
        public Savepoint getLastSavepoint() {
                final List<Savepoint> savepoints = getSavepoints();
                return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
        }

        public Boolean getVmTemplate() {
                return isTemplate;
        }

        public T setVmTemplate(final Boolean template) {
                isTemplate = template;
                return self();
        }

        public T setOriginalInfo(final O originalInfo) {
                this.originalInfo = originalInfo;
                return self();
        }

        @Override
        public T cloneInstance(final String masterTenantVid) {
                // The copy gets the source uuid and the given tenant vid, then update() fills the
                // scalar fields. Id, host, disks, NICs, savepoints, replication state and
                // originalInfo are not copied.
                final T vm = newInstance().setUuid(getUuid()).setMasterTenantVid(masterTenantVid);
                vm.update(self());
                return vm;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T updateItem(final Identifiable newItem) {
                // newItem must be a VM of this entity's own type; any other type fails the cast.
                update((T) getClass().cast(newItem));
                return self();
        }

        @Override
        public String getMasterTenantVid() {
                return masterTenantVid;
        }

        protected void update(final T vm) {
                // Copies scalar fields only. Child collections, host, savepoints and originalInfo
                // keep their current values. The ipAddress list is assigned by reference. osType
                // receives the enum name from getOsType(), not the raw value from discovery.
                // updated is stamped with the current time, not the source's.
                setName(vm.getName()).setUuid(vm.getUuid()).setSize(vm.getSize()).setSupported(vm.getSupported())
                                .setPowerState(vm.getPowerState()).setClustered(vm.getClustered())
                                .setCoreCount(vm.getCoreCount()).setIpAddress(vm.getIpAddress())
                                .setMemorySize(vm.getMemorySize()).setOsType(vm.getOsType().toString())
                                .setIsReplica(vm.isReplica()).setIsTemplate(vm.getIsTemplate())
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
