/*
 * JPA entity for a VME virtual machine, kept in vme_VirtualMachines, linked to its VmeHost and
 * exposed through the VirtualMachine contract. It owns its disks and NICs as cascaded,
 * orphan-removing child lists and keeps IP addresses in a separate element table. Several reported
 * values are computed: capacity and allocation are sums over disks, storages and networks are name
 * sets from the children, OS type is inferred from a raw code, and accessibility and discovery
 * item come from the host. Replication, savepoints and volumes answer with fixed values.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.Volume;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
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
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Виртуальная машина платформы VME.
 */
@Entity(name = "VmeVirtualMachine")
@Table(name = "vme_VirtualMachines")
@Access(AccessType.FIELD)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeVirtualMachine
        implements VirtualMachine, DiscoveryItemAware<VmeDiscoveryItem>, UnsupportedChildVersionTrackingAware {

    /**
     * Собственное поле таблицы для связи с хостом.
     */
    public static final String COLUMN_HOST = "host";

    /**
     * Собственное поле таблицы для идентификации ВМ по UUID.
     */
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    /**
     * Loaded lazily; getParent, isAccessible and getDiscoveryItem all go through this field, whose
     * name COLUMN_HOST repeats.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    VmeHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "VmId", nullable = false)
    Long vmId;

    @Basic
    @Column(name = "ServerId")
    Long serverId;

    @Basic
    @Column(name = "Condition", nullable = false)
    Hierarchical.CONDITION condition;

    /**
     * May be null in the table; getPowerState turns null into UNKNOWN, so isPoweredOn is false for
     * it.
     */
    @Basic
    @Column(name = "PowerState", nullable = true)
    VmSummaryProvider.POWER_STATE powerState;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    Long memorySize;

    /**
     * Raw OS code as stored; getOsType reduces it to WINDOWS, LINUX or UNKNOWN and getOsTypeCode
     * returns it unchanged.
     */
    @Basic
    @Column(name = "OsType", nullable = true)
    String osType;

    @Basic
    @Column(name = "ExternalId")
    String externalId;

    @Basic
    @Column(name = "CloudId")
    Long cloudId;

    @Basic
    @Column(name = "ClusterId")
    Long clusterId;

    @Basic
    @Column(name = "Size")
    Long size;

    /**
     * Inverse side: the disk's installedInVm sets the foreign key, so a disk added here must also
     * point back to this machine. With cascade ALL and orphanRemoval, saving the machine saves its
     * disks and a disk removed from the list is deleted; the list loads sorted by name.
     */
    @OneToMany(mappedBy = VmeVirtualDisk.COLUMN_VM, cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    List<VmeVirtualDisk> virtualDisks;

    /**
     * Mapped like virtualDisks, through the NIC's installedInVm field.
     */
    @OneToMany(mappedBy = VmeVirtualNic.VM_COLUMN, cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    List<VmeVirtualNic> virtualNics;

    /**
     * Kept in vme_IpAddress, one row per address keyed by VmeVirtualMachineId.
     */
    @ElementCollection
    @JoinTable(name = "vme_IpAddress", joinColumns = @JoinColumn(name = "VmeVirtualMachineId"))
    @Column(name = "IpAddress")
    List<String> ipAddress;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VME;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Builds a single identifier whose key joins the name's hash code and the UUID, e.g. name
        // "a" (hash 97) and uuid u give "97_u"; name must be non-null here, as its column
        // requires.
        return CollectionUtils.set(new LicensedUnitIdentifier[]{new LicensedUnitIdentifier(CommonConstants.HvType.VME,
                VmeConstants.TYPE.VME_VM.name(), name.hashCode() + "_" + getUuid(), getName(),
                InventoryTypeService.toVid(this))});
    }

    @Override
    public String getPluginIdentifier() {
        return getUuid();
    }

    @Override
    public boolean isAccessible() {
        // True only when this machine's condition is normal and its host is accessible too; disks
        // and NICs inherit this result.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public boolean isClustered() {
        return true;
    }

    @Override
    public VirtualMachine.REPLICATION_STATE getReplicationState() {
        return VirtualMachine.REPLICATION_STATE.UNKNOWN;
    }

    /**
     * Replication state is not stored: the value is discarded and getReplicationState keeps
     * returning UNKNOWN.
     */
    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        // no code
    }

    @Override
    public boolean isReplica() {
        return false;
    }

    /**
     * Поддержка CBT определяется {@link #supportsCbt()}.
     */
    @Override
    public Boolean getCbtEnabled() {
        // Since supportsCbt returns true, this always yields Boolean.TRUE.
        return supportsCbt();
    }

    @Override
    public VmeHost getHost() {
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
        // Sums in a primitive long, skipping disks without a value; a null or empty list gives 0,
        // so the result is never null. Example: disks of 100, 250 and null KB give 350.
        long total = 0;
        if (virtualDisks != null) {
            for (VmeVirtualDisk disk : virtualDisks) {
                if (disk.getCapacityInKb() != null) {
                    total += disk.getCapacityInKb();
                }
            }
        }
        return total;
    }

    @Override
    public Long getAllocatedKb() {
        // Same summation over allocatedInKb, with the same handling of null and empty lists.
        long total = 0;
        if (virtualDisks != null) {
            for (VmeVirtualDisk disk : virtualDisks) {
                if (disk.getAllocatedInKb() != null) {
                    total += disk.getAllocatedInKb();
                }
            }
        }
        return total;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState == null ? VmSummaryProvider.POWER_STATE.UNKNOWN : powerState;
    }

    @Override
    public Collection<String> getStorages() {
        if (virtualDisks == null) {
            return Collections.emptySet();
        }
        // Distinct non-null storage names in a HashSet, so order is not kept; disks on s1, s1 and
        // null give {s1}.
        return virtualDisks.stream().map(VmeVirtualDisk::getStorageName).filter(Objects::nonNull)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public Collection<String> getNetworks() {
        if (virtualNics == null) {
            return Collections.emptySet();
        }
        // Same as getStorages, over the NICs' network names.
        return virtualNics.stream().map(VmeVirtualNic::getNetworkName).filter(Objects::nonNull)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public boolean supportsCbt() {
        return true;
    }

    @Override
    public String getSubType() {
        return VmeConstants.TYPE.VME_VM.name();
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
    public String getUuid() {
        return uuid;
    }

    @Override
    public List<VmeVirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    @Override
    public List<? extends Volume> getVirtualVolumes() {
        // Returns null, not an empty list, so callers must check for it.
        return null;
    }

    @Override
    public List<VmeVirtualNic> getVirtualNics() {
        return virtualNics;
    }

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        // Null when no host is set; otherwise the host's discovery item, which disks and NICs also
        // reach through this method.
        return (host == null) ? null : host.getDiscoveryItem();
    }

    @Override
    public UnsupportedVersionTrackingAware getFirstItemCheck() {
        // Unsupported-version tracking checks this machine's discovery item first and has no
        // second item.
        return getDiscoveryItem();
    }

    @Override
    public UnsupportedVersionTrackingAware getSecondItemCheck() {
        return null;
    }

    @Override
    public List<String> getIpAddresses() {
        // Gives the stored list itself when present, so changes to it reach the entity; only a
        // missing list becomes an immutable empty one.
        return ipAddress == null ? Collections.emptyList() : ipAddress;
    }

    /**
     * Lombok generates setIpAddress for the field; this plural form stores the given list itself
     * and returns this for chaining.
     */
    public VmeVirtualMachine setIpAddresses(final List<String> ipAddresses) {
        this.ipAddress = ipAddresses;
        return this;
    }

    /**
     * Тип ОС определяется по наличию подстроки «win» в коде ОС.
     */
    @Override
    public OS_TYPE getOsType() {
        if (osType == null) {
            return OS_TYPE.UNKNOWN;
        }
        return osType.toLowerCase(Locale.ROOT).contains("win") ? OS_TYPE.WINDOWS : OS_TYPE.LINUX;
    }

    public String getOsTypeCode() {
        return osType;
    }

    @Override
    public boolean isWindowsPlatform() {
        // Relies on getOsType, so an unknown OS is not Windows.
        return getOsType().equals(OS_TYPE.WINDOWS);
    }

    @Override
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }

    @Override
    public List<Savepoint> getSavepoints() {
        // No savepoints are tracked here: the list is empty and both last-savepoint getters return
        // null.
        return Collections.emptyList();
    }

    @Override
    public String getLastSavepointUuid() {
        return null;
    }

    @Override
    public Savepoint getLastSavepoint() {
        return null;
    }

    @Override
    public String toString() {
        // Leaves out the lazy host and child collections, so printing does not trigger their
        // loading.
        return "VmeVirtualMachine{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", vmId=" + vmId +
                ", powerState=" + powerState +
                '}';
    }

}
