package com.company.product.hypervisors.azure.discovery.core.model;

import com.company.product.hypervisors.azure.constants.AzureConstants;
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
 * Stores a single blob container of an Azure storage account.
 */
@Entity
@Table(name = AzureConstants.TABLE_AZURE_BLOB_CONTAINER)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter
@Getter
@Accessors(chain = true)
public class AzureBlobContainer implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AzureDiscoveryItem> {

    /**
     * The inventory type of a container.
     */
    public enum TYPE {
        AZURE_BLOB_CONTAINER
    }

    /**
     * Assigned by the database on insert, so this stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Uuid of the container.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Name of the container.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Storage account this container belongs to.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private AzureDiscoveryItem discoveryItem;

    /**
     * Address of the container: the account's blob endpoint followed by the container name.
     */
    @Basic
    @Column(name = "Url", nullable = false)
    private String url;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Metadata", length = 4096)
    private String metadata;

    /**
     * Stores condition the item currently has.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Whether the container supports object locking.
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
     * Sets current status of the container.
     */
    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Get current status of the container.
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
    public AzureDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Obtain parent for the container, which is an discovery item.
     *
     * @return Discovery item.
     */
    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    /**
     * Checks if the item is accessible or not.
     * Includes condition check of container itself and of the parent elements.
     *
     * @return true if the container is accessible.
     */
    @Override
    public boolean isAccessible() {
        // True only when this container's condition is normal and the parent chain is accessible too.
        // A null condition throws NullPointerException.
        return this.condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public String toString() {
        // Only name and uuid are printed; the discovery item is not touched.
        return "AzureBlobContainer{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
