package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.model.AbstractBucket;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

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
public class BackblazeBucket extends AbstractBucket<BackblazeBucket, BackblazeDiscoveryItem> {

    /**
     * Must stay equal to the name of the discoveryItem field below, or lookups by property name will not
     * resolve.
     */
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

    /**
     * Account this bucket belongs to.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private BackblazeDiscoveryItem discoveryItem;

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
}
