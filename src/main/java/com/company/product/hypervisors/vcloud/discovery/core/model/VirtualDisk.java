package com.company.product.hypervisors.vcloud.discovery.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual disk of a vCloud VM, identified within the VM by its device key.
 */
@Entity(name = "VcloudVirtualDisk")
@Table(name = "vcloud_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk {

    public enum TYPE {
        FLAT,
        RDM_VIRTUAL,
        RDM_PHYSICAL
    }

    /**
     * Whether the disk can be backed up and, if not, why.
     */
    public enum SUPPORTED_STATE {
        SUPPORTED,
        INDEPENDENT_OR_RDM_PHYSICAL,
        TOO_LARGE_AND_LOW_HOST_VERSION
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "InstalledInVmId", nullable = false)
    private VirtualMachine installedInVm;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreId")
    private Datastore datastore;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "StorageProfileId")
    private VdcStorageProfile storageProfile;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The device key of the disk within the VM.
     */
    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;

    @Basic
    @Column(name = "CapacityInKb")
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb")
    private Long allocatedInKb;

    @Basic
    @Column(name = "AllocatedWithSnapshotsInKb")
    private Long allocatedWithSnapshotsInKb;

    @Basic
    @Column(name = "Type")
    private TYPE type;

    @Basic
    @Column(name = "SupportedState")
    private SUPPORTED_STATE supportedState;

    @Basic
    @Column(name = "Valid")
    private Boolean valid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
