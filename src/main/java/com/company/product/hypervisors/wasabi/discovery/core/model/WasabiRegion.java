package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.hypervisor.model.AbstractRegion;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Region entity belonging to one discovery item; it is also the parent returned by getParent() and
 * the owner of its buckets.
 */
@Entity
@Table(name = "wasabi_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class WasabiRegion extends AbstractRegion<WasabiRegion, WasabiDiscoveryItem> {

  /**
   * Owned by the "region" field of WasabiBucket; every operation on a region cascades to its
   * buckets.
   */
  @OneToMany(mappedBy = "region", cascade = CascadeType.ALL)
  private List<WasabiBucket> buckets;
}
