package com.company.product.services.hypervisor.model;

import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * A cluster of a hypervisor, with the columns and rules shared by the cluster entities of the hypervisor types; each
 * names its own table, adds its own columns and tells its supported versions. The setters return the entity's own
 * type, so chaining stays on it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Accessors(chain = true)
public abstract class AbstractVirtualCluster<T extends AbstractVirtualCluster<T, D>, D extends DiscoveryItem>
        implements VirtualCluster, DiscoveryItemAware<D>, UnsupportedVersionTrackingAware, CanAssignToTenant
{
    /**
     * These hold entity field names for criteria queries, not column names such as
     * "DiscoveryItemId" or "Uuid", so renaming a field breaks them.
     */
    public static final String COLUMN_DI = "discoveryItem";

    public static final String COLUMN_UUID = "uuid";

    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private D discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "Version", nullable = false)
    private String version;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * A new instance of the entity's own type.
     */
    protected abstract T newInstance();

    @SuppressWarnings("unchecked")
    private T self()
    {
        return (T) this;
    }

    public T setId(Long id)
    {
        this.id = id;
        return self();
    }

    public T setDiscoveryItem(D discoveryItem)
    {
        this.discoveryItem = discoveryItem;
        return self();
    }

    public T setName(String name)
    {
        this.name = name;
        return self();
    }

    public T setUuid(String uuid)
    {
        this.uuid = uuid;
        return self();
    }

    public T setVersion(String version)
    {
        this.version = version;
        return self();
    }

    public T setAdded(DateTime added)
    {
        this.added = added;
        return self();
    }

    public T setUpdated(DateTime updated)
    {
        this.updated = updated;
        return self();
    }

    public T setMasterTenantVid(String masterTenantVid)
    {
        this.masterTenantVid = masterTenantVid;
        return self();
    }

    @Override
    public Hierarchical getParent()
    {
        return this.discoveryItem;
    }

    @Override
    public boolean isAccessible()
    {
        // Condition and discoveryItem must be non-null; the parent is a lazy association and may
        // be loaded here.
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition()
    {
        return this.condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition)
    {
        this.condition = condition;
    }

    @Override
    public String toString()
    {
        // Only the uuid is passed through RenderingUtils before printing; Network.toString prints
        // its uuid unchanged.
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", discoveryItem=" + discoveryItem +
                ", name='" + name + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", condition=" + condition +
                ", version=" + version +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    @Override
    public String getTrackingKey()
    {
        return getVersion();
    }

    @Override
    public boolean hasChildItem()
    {
        // Always true, whether or not any children are loaded.
        return true;
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid)
    {
        // Unlike Network.cloneInstance, the uuid is set only through update. discoveryItem is not
        // copied and must be set before persisting, since its column is not nullable.
        AbstractVirtualCluster<T, D> cluster = newInstance().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        cluster.update(self());
        return cluster;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Identifiable updateItem(Identifiable newItem)
    {
        // Only a cluster of this entity's own type is accepted; any other Identifiable fails the cast.
        this.update((T) getClass().cast(newItem));
        return this;
    }

    private void update(T cluster)
    {
        // Copies name, version, uuid and condition, and resets updated to now. It leaves id,
        // discoveryItem, added and masterTenantVid unchanged.
        this.setName(cluster.getName())
                .setVersion(cluster.getVersion())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setUuid(cluster.getUuid());
        setCondition(cluster.getCondition());
    }

    @Override
    public String getMasterTenantVid()
    {
        return this.masterTenantVid;
    }
}
