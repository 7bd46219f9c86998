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
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Region belonging to one discovery item of an object storage type, with the columns and rules shared by the region
 * entities of those types; each names its own table and holds its buckets. The discovery item is also the parent
 * returned by getParent(). The setters return the entity's own type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractRegion<T extends AbstractRegion<T, D>, D extends DiscoveryItem>
        implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<D> {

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
  private D discoveryItem;

  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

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

  public T setDiscoveryItem(D discoveryItem) {
    this.discoveryItem = discoveryItem;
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
    return getClass().getSimpleName() + "{" + "name='" + name + '\'' + ", uuid='" + uuid + '\'' + '}';
  }
}
