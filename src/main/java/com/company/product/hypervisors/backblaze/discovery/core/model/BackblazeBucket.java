package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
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
 * Stores a single bucket of a Backblaze B2 account.
 */
@Entity
@Table(name = "backblaze_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter
@Getter
@Accessors(chain = true)
public class BackblazeBucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<BackblazeDiscoveryItem> {

    /**
     * Must stay equal to the name of the discoveryItem field below, or lookups by property name will not
     * resolve.
     */
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

    /**
     * Assigned by the database on insert, so this stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Uuid of the bucket.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Name of the bucket.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Account this bucket belongs to.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private BackblazeDiscoveryItem discoveryItem;

    /**
     * Stores condition the item currently has.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Whether the bucket supports object locking.
     */
    @Basic
    @Column(name = "SupportObjectLock", nullable = false)
    private Boolean supportObjectLock;

    /**
     * The time the item was added.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * The time the item was last updated.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Sets current status of the bucket.
     */
    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Get current status of the bucket.
     */
    @Override
    public CONDITION getCondition() {
        return condition;
    }

    /**
     * Obtain corresponding discovery item.
     *
     * @return Discovery item.
     */
    @Override
    public BackblazeDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Obtain parent for the bucket, which is an discovery item.
     *
     * @return Discovery item.
     */
    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Checks if the item is accessible or not.
     * Includes condition check of bucket itself and of the parent elements.
     *
     * @return true if the bucket is accessible.
     */
    @Override
    public boolean isAccessible() {
        // True only when this bucket's condition is normal and the parent chain is accessible too.
        // A null condition throws NullPointerException.
        return this.condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public String toString() {
        // Only name and uuid are printed; the discovery item is not touched.
        return "BackblazeBucket{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
