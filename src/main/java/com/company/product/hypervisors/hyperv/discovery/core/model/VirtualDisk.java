package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual hard disk (VHD/VHDX file) attached to a Hyper-V VM.
 */
@Entity(name = "HypervVirtualDisk")
@Table(name = "hyperv_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk implements VmVirtualDisk {

    /**
     * VIRTUAL is a VHD/VHDX file; PASS_THROUGH a physical disk handed to the VM, which cannot be
     * backed up.
     */
    public enum TYPE {
        VIRTUAL,
        PASS_THROUGH
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "FileName", nullable = true, length = 4096)
    private String fileName;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type = TYPE.VIRTUAL;

    @Basic
    @Column(name = "CapacityInKb", nullable = true)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = true)
    private Long allocatedInKb;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Column(name = "Valid")
    private Boolean valid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getDiskIdentifier() {
        return uuid != null ? uuid : name;
    }

    /**
     * As discovery found it; a disk not yet marked can be read when it is virtual (pass-through disks are skipped).
     */
    @Override
    public boolean isValid() {
        return valid != null ? valid : TYPE.VIRTUAL.equals(type);
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal() && installedInVm.isAccessible();
    }
}
