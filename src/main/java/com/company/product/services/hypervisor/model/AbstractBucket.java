package com.company.product.services.hypervisor.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Stores a single bucket of an object storage account, with the columns and rules shared by the bucket entities of
 * the object storage types; each names its own table and links the bucket to its parent. The setters return the
 * entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractBucket<T extends AbstractBucket<T, D>, D extends DiscoveryItem>
        implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<D> {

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

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        this.id = id;
        return self();
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return self();
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setSupportObjectLock(Boolean supportObjectLock) {
        this.supportObjectLock = supportObjectLock;
        return self();
    }

    public T setAdded(DateTime added) {
        this.added = added;
        return self();
    }

    public T setUpdated(DateTime updated) {
        this.updated = updated;
        return self();
    }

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
        // Only name and uuid are printed; the parent and its discovery item are not touched.
        return getClass().getSimpleName() + "{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
