package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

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
public class WasabiRegion implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<WasabiDiscoveryItem> {

  /**
   * These hold field names, not column names ("discoveryItem" and not "DiscoveryItemId"), so they
   * suit attribute-based queries.
   */
  public static final String COLUMN_UUID = "uuid";
  public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Uuid", nullable = false)
  private String uuid;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Basic
  @Column(name = "Condition", nullable = false)
  private CONDITION condition;

  /**
   * Required, so a persisted region always has a parent for getParent() and isAccessible().
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "DiscoveryItemId", nullable = false)
  private WasabiDiscoveryItem discoveryItem;

  /**
   * Owned by the "region" field of WasabiBucket; every operation on a region cascades to its
   * buckets.
   */
  @OneToMany(mappedBy = "region", cascade = CascadeType.ALL)
  private List<WasabiBucket> buckets;

  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  @Override
  public void setCondition(CONDITION condition) {
    this.condition = condition;
  }

  @Override
  public CONDITION getCondition() {
    return this.condition;
  }

  @Override
  public Hierarchical getParent() {
    return this.discoveryItem;
  }

  /**
   * Condition must be set before this is called. Accessibility also depends on every ancestor
   * being accessible.
   */
  @Override
  public boolean isAccessible() {
    return this.condition.isNormal() && getParent().isAccessible();
  }

  @Override
  public String toString() {
    return "WasabiRegion{" + "name='" + name + '\'' + ", uuid='" + uuid + '\'' + '}';
  }
}
