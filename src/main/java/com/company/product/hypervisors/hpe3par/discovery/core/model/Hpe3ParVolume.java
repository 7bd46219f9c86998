package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * A virtual volume of an HPE 3PAR array.
 */
@Entity
@Table(name = "hpe3par_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Hpe3ParVolume implements Identifiable, IdentifiableUuid, DiscoveryItemAware<Hpe3ParDiscoveryItem> {

    /**
     * The provisioning of a volume: fully provisioned, thinly provisioned or thinly deduplicated.
     */
    public enum PROVISIONING_TYPE {
        FULL,
        TPVV,
        TDVV
    }

    /**
     * Whether a volume is a base volume or a snapshot copy of one.
     */
    public enum COPY_TYPE {
        BASE,
        PHYSICAL_COPY,
        VIRTUAL_COPY
    }

    public enum STATE {
        NORMAL,
        DEGRADED,
        FAILED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Hpe3ParDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "VolumeId")
    private Integer volumeId;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Wwn")
    private String wwn;

    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "ReadOnly")
    private Boolean readOnly;

    @Basic
    @Column(name = "ProvisioningType")
    private PROVISIONING_TYPE provisioningType;

    @Basic
    @Column(name = "CopyType")
    private COPY_TYPE copyType;

    @Basic
    @Column(name = "State")
    private STATE state;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
