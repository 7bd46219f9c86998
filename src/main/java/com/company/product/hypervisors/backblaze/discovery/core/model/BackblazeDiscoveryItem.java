package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractCloudAccountDiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A Backblaze B2 account added to the inventory; the access key is the application key id. Each editable credential has a "Previous" twin holding the
 * last applied value, so edits can be detected and rolled back.
 */
@Accessors(chain = true)
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "backblaze_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeDiscoveryItem extends AbstractCloudAccountDiscoveryItem<BackblazeDiscoveryItem, BackblazeStateInfo> {

    /**
     * The B2 region of the account, e.g. "us-west-001".
     */
    @Basic
    @Column(name = "Region")
    private String region;

    /**
     * The pin of the public key of the certificate that the B2 endpoint presented when the account
     * was added; a changed certificate no longer matches it.
     */
    @Basic
    @Column(name = "PinnedKey")
    private String pinnedKey;
}
