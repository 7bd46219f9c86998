/*
 * Persists a Proxmox pool under its discovery item as a cached JPA entity and lets the generic
 * hierarchy, tenancy and inventory code treat it as an identifiable node. Accessibility is worked
 * out up the tree: the pool's own condition and then its parent discovery item. Tenant copies and
 * refreshes both go through the private update method, which copies name, uuid, added time and
 * condition from a source pool and stamps the updated time with the current time.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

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
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true, prefix = "")
@Entity
@Table(name = "proxmox_Pools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxPool implements Identifiable, Hierarchical, DiscoveryItemAware<ProxmoxDiscoveryItem>, CanAssignToTenant {

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy fetch means the discovery item is loaded only when first touched, for example through
     * getParent or isAccessible.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private ProxmoxDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Stored as a non-null column, so the condition has to be set before the pool is persisted.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Added and updated timestamps are mapped through a custom Hibernate type instead of a
     * standard temporal column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Accessible only when this pool's condition is normal and the parent discovery item is itself
     * accessible; reading the parent may load the lazy association.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(discoveryItem);
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Leaves out the discovery item, so printing a pool does not touch the lazy association.
     */
    @Override
    public String toString() {
        return "ProxmoxPool{" +
            "id=" + id +
            ", name='" + name + '\'' +
            ", uuid='" + uuid + '\'' +
            ", condition=" + condition +
            '}';
    }

    /**
     * Builds a fresh pool for the given tenant; id is not copied, so persisting the clone gets a
     * new generated identity.
     */
    @Override
    public Identifiable cloneInstance(final String masterTenantVid) {
        ProxmoxPool pool = new ProxmoxPool()
            .setUuid(uuid)
            .setAdded(DatetimeUtils.getCurrentDatetime())
            .setMasterTenantVid(masterTenantVid);
        // Copies name, uuid, condition and the source's added time and sets the updated time to
        // now; the added time comes from the source, replacing the value set just above.
        pool.update(this);

        return pool;
    }

    /**
     * Mutates and returns this instance rather than a new one; a non-ProxmoxPool argument fails
     * the cast with a ClassCastException.
     */
    @Override
    public Identifiable updateItem(final Identifiable newItem) {
        update((ProxmoxPool) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    /**
     * Setters chain because of the fluent accessor setting, but setCondition is the explicit
     * interface override returning void, so it is called on its own.
     */
    private void update(ProxmoxPool pool) {
        setName(pool.getName())
            .setUuid(pool.getUuid())
            .setAdded(pool.getAdded())
            .setUpdated(DatetimeUtils.getCurrentDatetime());

        setCondition(pool.getCondition());
    }
}
