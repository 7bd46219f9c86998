package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.SourceItem;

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
 * The file share of a NAS discovery item, the source that NAS backup jobs take. It is listed under
 * a NAS group.
 */
@Entity(name = "NasFileShare")
@Table(name = NasConstants.TABLE_FILE_SHARE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NasFileShare implements SourceItem {

    /**
     * How the share is mounted. Persisted by ordinal.
     */
    public enum CONNECTION_TYPE {
        CIFS,
        NFS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private NasDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NasGroupId")
    private NasGroup nasGroup;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "ConnectionType", nullable = false)
    private CONNECTION_TYPE connectionType;

    @Basic
    @Column(name = "Path", nullable = false)
    private String path;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    /**
     * Capacity of the share in bytes, as the transporter reports it.
     */
    @Basic
    @Column(name = "Capacity")
    private Long capacity;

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
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NAS;
    }

    @Override
    public Hierarchical getParent() {
        return nasGroup != null ? nasGroup : discoveryItem;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * A share is accessible when its own condition is normal and its discovery item is accessible.
     */
    @Override
    public boolean isAccessible() {
        return condition != null && condition.isNormal() && (discoveryItem == null || discoveryItem.isAccessible());
    }
}
