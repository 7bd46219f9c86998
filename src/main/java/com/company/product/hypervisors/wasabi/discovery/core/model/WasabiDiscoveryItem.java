package com.company.product.hypervisors.wasabi.discovery.core.model;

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
 * A Wasabi account added to the inventory. Each editable credential has a "Previous" twin holding the
 * last applied value, so edits can be detected and rolled back.
 */
@Accessors(chain = true)
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "wasabi_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiDiscoveryItem extends AbstractCloudAccountDiscoveryItem<WasabiDiscoveryItem, StateInfo> {

    /**
     * The Wasabi service domain the account lives on, e.g. "wasabisys.com".
     */
    @Basic
    @Column(name = "Type")
    private String type;
}
