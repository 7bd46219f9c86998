/*
 * Maps a VME cloud to the vme_Clouds table as a JPA entity with field access and a read-write
 * second-level cache. Lombok generates getters and chained setters, each setter returning this. A
 * cloud belongs to one discovery item, which is its hierarchy parent. Its accessibility depends on
 * both its own condition and that item's accessibility.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;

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

@Entity
@Table(name = "vme_Clouds")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VmeCloud implements VirtualCluster, DiscoveryItemAware<VmeDiscoveryItem> {
    /**
     * These constants equal the Java field names discoveryItem and uuid, so renaming either field
     * means updating them too.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    /**
     * The database assigns this on insert, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily and required by the join column, so it must be set before the cloud is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VmeDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "ZoneId")
    private Long zoneId;

    @Basic
    @Column(name = "Code")
    private String code;

    @Basic
    @Column(name = "Status")
    private String status;

    /**
     * New clouds start enabled unless set otherwise.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    private boolean enabled = true;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "InstanceSyncMark")
    private String instanceSyncMark;

    @Basic
    @Column(name = "InstanceSyncGuestCount")
    private Long instanceSyncGuestCount;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Returns true only when this cloud's condition is normal and its discovery item is
     * accessible; an unset condition throws NullPointerException here.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Leaves out the lazy discovery item, so printing the cloud does not touch that association.
     */
    @Override
    public String toString() {
        return "VmeCloud{id=" + id + ", name='" + name + "', uuid='" + uuid + "', zoneId=" + zoneId + ", code='" + code
                + "', status=" + status + ", enabled=" + enabled + ", instanceSyncMark='" + instanceSyncMark + "'}";
    }
}
