/*
 * Persists one disk of a physical machine as a JPA entity in physical_Disks, read and written
 * through its fields and held in Hibernate's read-write second-level cache. Fluent setters return
 * the same instance so calls chain. The private update copies descriptive fields from another disk
 * and stamps the current time, and both cloneInstance and updateItem go through it. The
 * VmVirtualDisk methods derive answers from stored fields, treating a null supported or cluster
 * flag as false, while parent and accessibility come from the owning machine.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "PhysicalDisk")
@Table(name = "physical_Disks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Disk implements VmVirtualDisk, CanAssignToTenant {

    /**
     * Matches the name of the physicalMachine field, so queries or criteria can refer to that
     * property by name.
     */
    public static final String PM_COLUMN = "physicalMachine";

    public enum TYPE {
        DYNAMIC, BASIC, UNKNOWN
    }

    public enum CONTROLLER_TYPE {
        IDE, SATA, SCSI, NVME, UNKNOWN, USB, PVSCSI, RAID
    }

    /**
     * Identity generation leaves the id null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    /**
     * Volumes load eagerly with the disk, sorted by name, through the physical_DisksVolumes join
     * table. Only DETACH cascades, so saving or deleting a disk does not save or delete its
     * volumes.
     */
    @ManyToMany(cascade = CascadeType.DETACH, fetch = FetchType.EAGER)
    @JoinTable(name = "physical_DisksVolumes", joinColumns = @JoinColumn(name = "DiskId", referencedColumnName = "Id"), inverseJoinColumns = @JoinColumn(name = "VolumeId"))
    @OrderBy("name ASC")
    private List<Volume> volumes;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "BootRecordType", nullable = false)
    private String bootRecordType;

    @Basic
    @Column(name = "Supported", nullable = true)
    private Boolean supported;

    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    /**
     * Mapped through the named custom Hibernate type rather than a plain column type.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "ControllerType", nullable = true)
    private CONTROLLER_TYPE controllerType;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "IsCluster", nullable = true)
    private Boolean isCluster;

    @Override
    public Long getId() {
        return id;
    }

    public Disk setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Disk setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public Disk setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Disk setName(String name) {
        this.name = name;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public Disk setSize(Long size) {
        this.size = size;
        return this;
    }

    public Boolean getSupported() {
        return supported;
    }

    public Disk setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Disk setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getBootRecordType() {
        return bootRecordType;
    }

    public Disk setBootRecordType(String bootRecordType) {
        this.bootRecordType = bootRecordType;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Disk setType(TYPE type) {
        this.type = type;
        return this;
    }

    public CONTROLLER_TYPE getControllerType() {
        return controllerType;
    }

    public Disk setControllerType(CONTROLLER_TYPE controllerType) {
        this.controllerType = controllerType;
        return this;
    }

    public Boolean getIsCluster() {
        return isCluster;
    }

    public Disk setIsCluster(Boolean isCluster) {
        this.isCluster = isCluster;
        return this;
    }

    @Override
    public List<Volume> getVolumes() {
        return volumes;
    }

    public Disk setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }

    @Override
    public boolean isClusterDisk() {
        // A null flag counts as not clustered.
        return isCluster != null ? isCluster : false;
    }

    @Override
    public Long getCapacityInKb() {
        // Integer division by 1024 truncates, so a size of 1,048,576 gives 1024 and 1500 gives 1.
        // A null size throws on unboxing.
        return size / 1024l;
    }

    @Override
    public Long getAllocatedInKb() {
        // Always the NO_DATA marker, since no allocation figure is stored.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public String getDiskIdentifier() {
        return getUuid();
    }

    @Override
    public boolean isValid() {
        // Validity comes straight from the supported flag, with null treated as unsupported.
        return supported != null ? supported : false;
    }

    @Override
    public Hierarchical getParent() {
        return physicalMachine;
    }

    @Override
    public boolean isAccessible() {
        // Delegates to the owning machine, which the non-null join column requires to be set.
        return physicalMachine.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // The condition is fixed at NORMAL, and setCondition below rejects any change with
        // FeatureNotSupportedException.
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Disk setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets the requested tenant vid plus the fields update copies. Its id, machine
        // and volumes stay null, and update gives it the current time as its updated value.
        Disk disk = new Disk().setMasterTenantVid(masterTenantVid);
        disk.update(this);
        return disk;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException if newItem is not a Disk.
        update((Disk) newItem);
        return this;
    }

    private void update(Disk disk) {
        // Copies boot record type, name, controller type, size, supported flag, type, uuid and
        // cluster flag, and stamps updated with the current time instead of the source's value.
        // Id, machine, volumes and tenant vid are left untouched.
        setBootRecordType(disk.getBootRecordType())
                .setName(disk.getName())
                .setControllerType(disk.getControllerType())
                .setSize(disk.getSize())
                .setSupported(disk.getSupported())
                .setType(disk.getType())
                .setUuid(disk.getUuid())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setIsCluster(disk.getIsCluster());
    }
}
