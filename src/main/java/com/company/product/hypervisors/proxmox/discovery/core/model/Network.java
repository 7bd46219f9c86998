/*
 * JPA entity for a network found on a Proxmox host, stored in a second-level cache with read-write
 * concurrency and built with chained Lombok setters. Its lazily loaded host link is the parent in
 * the hierarchy; it supplies the discovery item, the host part of the display name and the
 * accessibility check. cloneInstance makes a new unsaved copy for a given tenant. updateItem
 * overwrites the descriptive fields and the condition from another Network and stamps the update
 * time.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "ProxmoxNetwork")
@Table(name = "proxmox_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class Network implements Hierarchical, DiscoveryItemAware<ProxmoxDiscoveryItem>, Net, CanAssignToTenant
{
    /**
     * String keys equal to the uuid and host field names.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_HOST = "host";

    /**
     * Values of networkType; isVnet compares against the vnet value ignoring case.
     */
    public static final String NETWORK_TYPE_VNET = "vnet";

    public static final String NETWORK_TYPE_BRIDGE = "bridge";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and required; getParent, getDiscoveryItem, isAccessible and getDisplayName all read it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    private ProxmoxHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String uuid;

    /**
     * isAccessible reads this through isNormal, so it must be set before that call.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * cloneInstance sets this to the current time; update never changes it.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Reset to the current time on every update call.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Assigned only by cloneInstance, from its argument; update leaves it unchanged.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "NetworkType")
    private String networkType;

    @Basic
    @Column(name = "Zone")
    private String zone;

    /**
     * Nullable wrapper; null counts as not VLAN aware in isVlanTaggingAllowed.
     */
    @Basic
    @Column(name = "VlanAware")
    private Boolean vlanAware;

    @Basic
    @Column(name = "Comments")
    private String comments;

    @Override
    public String getName()
    {
        return name;
    }

    public boolean isVnet()
    {
        // The constant is the receiver, so a null networkType gives false instead of throwing.
        return NETWORK_TYPE_VNET.equalsIgnoreCase(this.networkType);
    }

    public boolean isVlanTaggingAllowed()
    {
        // Non-vnet networks always allow tagging; for example "bridge" gives true, "VNET" with
        // vlanAware null gives false, and "vnet" with TRUE gives true.
        return (!isVnet()) || Boolean.TRUE.equals(this.vlanAware);
    }

    @Override
    public String getDisplayName()
    {
        // With name "vmbr0", comments "uplink" and host "pve1", this gives "vmbr0 - uplink
        // (pve1)"; null or empty comments give "vmbr0 (pve1)".
        String dispName = StringUtils.isEmpty(this.comments) ? name : name + " - " + this.comments;
        return host == null ? dispName : dispName + " (" + host.getName() + ")";
    }

    @Override
    public boolean isAccessible()
    {
        // Short-circuits, so the host is consulted only when the condition is normal; a null
        // condition throws here.
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent()
    {
        return this.host;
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
    public ProxmoxDiscoveryItem getDiscoveryItem()
    {
        // Delegates to the host, so the lazy host must be loadable and non-null.
        return this.host.getDiscoveryItem();
    }

    @Override
    public String toString()
    {
        // Prints the host through its own toString and leaves out masterTenantVid.
        return "Network{" +
                "id=" + id +
                ", host=" + host +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", networkType='" + networkType + '\'' +
                ", zone='" + zone + '\'' +
                ", vlanAware=" + vlanAware +
                ", comments='" + comments + '\'' +
                ", condition=" + condition +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    @Override
    public Network cloneInstance(String masterTenantVid)
    {
        // The copy keeps the uuid and gets a fresh added time and the given tenant; id stays null
        // until persisted and host is not set.
        Network network = new Network().setUuid(this.uuid).setAdded(DatetimeUtils.getCurrentDatetime()).setMasterTenantVid(masterTenantVid);
        network.update(this);
        return network;
    }

    /**
     * Copies name, uuid, type, zone, VLAN flag, comments and condition; id, host, added and
     * masterTenantVid stay as they were.
     */
    private void update(Network network)
    {
        this.setName(network.getName()).setUuid(network.getUuid())
                .setNetworkType(network.getNetworkType())
                .setZone(network.getZone())
                .setVlanAware(network.getVlanAware())
                .setComments(network.getComments())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        setCondition(network.getCondition());
    }

    @Override
    public Network updateItem(Identifiable newItem)
    {
        // A non-Network argument makes this cast throw ClassCastException.
        this.update((Network) newItem);
        return this;
    }

    @Override
    public String getMasterTenantVid()
    {
        return this.masterTenantVid;
    }
}
