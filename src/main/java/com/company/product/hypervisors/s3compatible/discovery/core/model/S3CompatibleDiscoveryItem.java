package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractObjectStorageDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Each editable setting has a "Previous" twin that holds the last applied value, so edits can be
 * detected and rolled back. Setters return this because of chained accessors.
 */
@Accessors(chain = true)
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "s3Compatible_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleDiscoveryItem extends AbstractObjectStorageDiscoveryItem<S3CompatibleDiscoveryItem, S3CompatibleStateInfo> {

    @ElementCollection
    @CollectionTable(name = "s3Compatible_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regions;

    @ElementCollection
    @CollectionTable(name = "s3Compatible_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regionsPrevious;
}
