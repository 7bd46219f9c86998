package com.company.product.hypervisors.quobject.discovery.core.model;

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
 * Stores a single bucket inside an quObject.
 */
@Entity
@Table(name = "quObject_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Setter
@Getter
@Accessors(chain = true)
public class QuObjectBucket extends AbstractBucket<QuObjectBucket, QuObjectDiscoveryItem> {

    /**
     * Must stay equal to the name of the region field below, or lookups by property name will not
     * resolve.
     */
    public static final String COLUMN_REGION = "region";

    /**
     * Region this bucket is associated with.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private QuObjectRegion region;

    /**
     * Obtain corresponding discovery item.
     *
     * @return Discovery item.
     */
    @Override
    public QuObjectDiscoveryItem getDiscoveryItem() {
        // The bucket has no direct link to its discovery item. It is reached through the eagerly
        // loaded region, which must be set.
        return getRegion().getDiscoveryItem();
    }

    /**
     * Obtain parent for the bucket, which is an discovery item.
     *
     * @return Discovery item.
     */
    @Override
    public Hierarchical getParent() {
        // Returns the same object as getDiscoveryItem, so the region level is skipped in the
        // hierarchy.
        return getRegion().getDiscoveryItem();
    }
}
