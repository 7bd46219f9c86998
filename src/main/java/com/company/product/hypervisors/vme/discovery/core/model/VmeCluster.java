/*
 * Maps a VME cluster to the vme_Clusters table as a JPA entity with field access, a read-write
 * second-level cache, and Lombok getters with chained setters. A cluster hangs under one cloud,
 * which is its hierarchy parent. Its discovery item is not stored but read through that cloud.
 * Accessibility is checked up the chain from cluster to cloud to discovery item.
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
@Table(name = "vme_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VmeCluster implements VirtualCluster, DiscoveryItemAware<VmeDiscoveryItem> {
    /**
     * These values match the field names cloud and uuid and must change with them.
     */
    public static final String COLUMN_CLOUD = "cloud";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and required by the join column, so a cloud must be assigned before saving.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CloudId", nullable = false)
    private VmeCloud cloud;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Status")
    private String status;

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

    /**
     * Derived rather than stored: returns the cloud's discovery item, or null when no cloud is set
     * yet.
     */
    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        return cloud == null ? null : cloud.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return cloud;
    }

    /**
     * For example, a normal cluster under a normal cloud whose discovery item is inaccessible
     * yields false; an unset condition throws NullPointerException.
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
     * Omits the cloud, so printing a cluster does not touch the lazy association.
     */
    @Override
    public String toString() {
        return "VmeCluster{id=" + id + ", name='" + name + "', uuid='" + uuid + "', status=" + status + ", enabled="
                + enabled + "}";
    }
}
