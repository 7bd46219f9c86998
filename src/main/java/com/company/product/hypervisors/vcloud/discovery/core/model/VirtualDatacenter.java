package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;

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
 * An organization VDC, backed by a resource pool of a vCenter; keyed by its uuid.
 */
@Entity(name = "VcloudVirtualDatacenter")
@Table(name = "vcloud_VirtualDatacenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDatacenter implements Hierarchical {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OrganizationId", nullable = false)
    private Organization organization;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId")
    private VirtualCenter virtualCenter;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The highest VM hardware version the VDC supports.
     */
    @Basic
    @Column(name = "HwVersion")
    private Long hwVersion;

    @Basic
    @Column(name = "AllocationModel")
    private String allocationModel;

    @Basic
    @Column(name = "IsEnabled")
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsBusy")
    private Boolean isBusy;

    @Basic
    @Column(name = "IsFastProvisioned")
    private Boolean isFastProvisioned;

    @Basic
    @Column(name = "IsThinProvisioned")
    private Boolean isThinProvisioned;

    @Basic
    @Column(name = "IsVCEnabled")
    private Boolean isVCEnabled;

    @Basic
    @Column(name = "Status")
    private String status;

    @Basic
    @Column(name = "UsedNetworksInVdc")
    private Integer usedNetworksInVdc;

    @Basic
    @Column(name = "ResourcePoolMorId")
    private String resourcePoolMorId;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && (getParent() == null || getParent().isAccessible());
    }

    @Override
    public Hierarchical getParent() {
        return organization;
    }
}
