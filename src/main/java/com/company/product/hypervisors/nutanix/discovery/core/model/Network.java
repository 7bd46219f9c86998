package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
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
 * JPQL queries must use the entity name "NutanixNetwork", not the class name.
 */
@Entity(name = "NutanixNetwork")
@Table(name = "nutanix_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class Network implements Hierarchical, DiscoveryItemAware<NutanixDiscoveryItem>, Net, CanAssignToTenant
{
    /**
     * These hold entity field names for criteria queries, not database column names, so they must
     * follow the field names.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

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
    @Column(name = "uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "VlanId")
    private Integer vlanId;

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDisplayName()
    {
        return vlanId == null ? name : name + " (VLAN " + vlanId + ")";
    }

    @Override
    public boolean isAccessible()
    {
        // Condition and discovery item must both be non-null. The result is true only if this network and
        // its whole parent chain are normal.
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent()
    {
        return this.discoveryItem;
    }

    @Override
    public CONDITION getCondition()
    {
        return this.condition;
    }

    @Override
    public void setCondition(CONDITION condition)
    {
        this.condition = condition;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem()
    {
        // Lazily loaded, so this may need an open session.
        return this.discoveryItem;
    }

    @Override
    public String toString()
    {
        return "Network{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", vlanId=" + vlanId +
                ", condition=" + condition +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid)
    {
        // The copy gets a new added time and tenant but no id or discovery item. The caller must set
        // the discovery item before persisting, since DiscoveryItemId is not nullable.
        Network network = new Network().setUuid(this.uuid).setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        network.update(this);
        return network;
    }

    /**
     * Copies the descriptive fields and condition. It never touches id, discoveryItem, added or
     * masterTenantVid, and it always resets updated to now.
     */
    private void update(Network network)
    {
        this.setName(network.getName()).setUuid(network.getUuid())
                .setVlanId(network.getVlanId())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(network.getCondition());
    }

    @Override
    public Identifiable updateItem(Identifiable newItem)
    {
        // newItem must be a Network, otherwise the cast throws ClassCastException.
        this.update((Network) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid()
    {
        return this.masterTenantVid;
    }
}
