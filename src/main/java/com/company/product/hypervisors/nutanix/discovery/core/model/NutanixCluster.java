package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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

/**
 * With no explicit entity name, JPQL queries use "NutanixCluster".
 */
@Entity
@Table(name = "nutanix_Clusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class NutanixCluster implements VirtualCluster, DiscoveryItemAware<NutanixDiscoveryItem>, UnsupportedVersionTrackingAware, CanAssignToTenant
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
    private NutanixDiscoveryItem discoveryItem;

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

    @Basic
    @Column(name = "CoreCount")
    private Integer coreCount;

    @Basic
    @Column(name = "SocketCount")
    private Integer socketCount;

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

    public Long getHwVersion()
    {
        // Derived from the version string alone. A cluster whose version changes gets a new value
        // without any other update.
        return NutanixUtils.extractHwVersion(this.version);
    }

    @Override
    public String toString()
    {
        // Only the uuid is passed through RenderingUtils before printing; Network.toString prints
        // its uuid unchanged.
        return "NutanixCluster{" +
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
    public boolean isUnsupported()
    {
        // Depends only on the version string, the same value getTrackingKey returns, so tracking
        // and the support check always agree.
        return !NutanixUtils.isSupportedVersion(getVersion());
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
        NutanixCluster cluster = new NutanixCluster().setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        cluster.update(this);
        return cluster;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem)
    {
        this.update((NutanixCluster) newItem);
        return this;
    }

    private void update(NutanixCluster cluster)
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
