/*
 * Persists one discovered VME host as a row of vme_Hosts, owned by a VmeCluster, and presents it
 * to the shared hypervisor layer as a VirtualHost. Port and mount credentials are not stored on
 * the host; they are read through the cluster's discovery item, so those calls need the cluster
 * set and its discovery item present. Accessibility likewise combines the host's own condition
 * with the cluster's. Lombok supplies the private fields, the getters, and setters that return
 * this so they can be chained.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import static java.util.Objects.nonNull;
import static lombok.AccessLevel.PRIVATE;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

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
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vme_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class VmeHost implements VirtualHost, DiscoveryItemAware<VmeDiscoveryItem> {

    /**
     * These equal the names of the cluster and uuid fields, so code that refers to these
     * attributes by name stays tied to them.
     */
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    /**
     * Required and loaded lazily; getParent, getDiscoveryItem and every method built on
     * getDiscoveryItem go through this reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    VmeCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "ServerId")
    Long serverId;

    @Basic
    @Column(name = "Hostname", nullable = false)
    String hostname;

    @Basic
    @Column(name = "Status")
    String status;

    /**
     * A new host starts enabled unless a setter or a database load changes it.
     */
    @Basic
    @Column(name = "Enabled", nullable = false)
    boolean enabled = true;

    @Basic
    @Column(name = "MaintenanceMode", nullable = false)
    boolean maintenanceMode;

    @Basic
    @Column(name = "Condition", nullable = false)
    CONDITION condition;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    Integer coreCount;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    Integer socketCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    Long memorySize;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    @Override
    public boolean isAccessible() {
        // Both parts must hold: this host's condition must report normal and the cluster must be
        // accessible. A null condition or a null cluster throws NullPointerException.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VME;
    }

    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // The unit key joins uuid and hostname with an underscore; for example, uuid "a1" and
        // hostname "node1" give "a1_node1". A null part appears as the text "null".
        return new LicensedUnitIdentifier(CommonConstants.HvType.VME, VmeConstants.TYPE.VME_HOST.name(),
                uuid + "_" + hostname, getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public Integer getSocketCount() {
        return socketCount;
    }

    @Override
    public Integer getCoreCount() {
        return coreCount;
    }

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        // Returns null rather than throwing when no cluster is set.
        return nonNull(cluster) ? cluster.getDiscoveryItem() : null;
    }

    @Override
    public Integer getConnectionPort() {
        // Unlike getDiscoveryItem, this throws NullPointerException when there is no cluster or no
        // discovery item.
        return getDiscoveryItem().getPort();
    }

    @Override
    public String[] getAddresses() {
        // The hostname is the only address, and a fresh array is built on each call.
        return new String[] { hostname };
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        // Builds a new credential on each call from the discovery item's username and password, so
        // changes to the item show up on the next call.
        return new HostMountCredential()
                .setUsername(getDiscoveryItem().getUsername())
                .setPassword(getDiscoveryItem().getPassword());
    }

    @Override
    public String toString() {
        // Leaves out the lazy cluster, the condition and the timestamps, so printing never touches
        // the cluster association.
        return "VmeHost{id=" + id
                + ", name='" + name + "'"
                + ", uuid='" + uuid + "'"
                + ", serverId=" + serverId
                + ", hostname='" + hostname + "'"
                + ", status=" + status
                + ", enabled=" + enabled
                + ", maintenanceMode=" + maintenanceMode
                + ", coreCount=" + coreCount
                + ", socketCount=" + socketCount
                + ", memorySize=" + memorySize
                + "}";
    }
}
