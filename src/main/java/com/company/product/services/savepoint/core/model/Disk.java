package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import jakarta.persistence.ManyToOne;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.FetchType;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "SavepointDisks")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Disk implements VmVirtualDisk {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private String identifier;

    private Long capacityInKb;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SavepointId")
    private Savepoint savepoint;

    private String name;

    private String storageVid;

    private Long size;

    private String bootRecordType;

    private String controllerType;

    private boolean cluster;

    private Boolean isBoot;

    private Integer sectorSize;

    private boolean nakivoManaged;

    private String status;

    private boolean csv;

    private Boolean isRoot;

    private String storagePath;

    /** Savepoint disks are records of what was backed up; they have no condition of their own. */
    @Transient
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public String getUuid() {
        return identifier;
    }

    /** The identifier that the savepoint builders store is the disk identifier. */
    @Override
    public String getDiskIdentifier() {
        return identifier;
    }

    @Override
    public Long getAllocatedInKb() {
        return size == null ? capacityInKb : size / 1024;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isClusterDisk() {
        return cluster;
    }
}
