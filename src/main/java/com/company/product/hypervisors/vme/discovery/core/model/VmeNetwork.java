/*
 * Persists one discovered VME network as a row of vme_Networks under a VmeCloud. It has a lazy
 * many-to-many link to the VmeHost rows it reaches, through the vme_NetworkHost join table. The
 * discovery item and accessibility both come through the cloud. A network without a cloud
 * therefore returns no discovery item and cannot report accessibility. Lombok supplies private
 * fields, getters and chainable setters.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import static java.util.Objects.nonNull;
import static lombok.AccessLevel.PRIVATE;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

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
@Table(name = "vme_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class VmeNetwork implements DiscoveryItemAware<VmeDiscoveryItem>, Hierarchical, Net {

    /**
     * These equal the names of the cloud and uuid fields, for code that refers to these attributes
     * by name.
     */
    public static final String COLUMN_CLOUD = "cloud";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CloudId", nullable = false)
    VmeCloud cloud;

    /**
     * Starts as an empty set so hosts can be added to a new network without a null check. VmeHost
     * defines no equals or hashCode, so set membership is by object identity.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "vme_NetworkHost",
            joinColumns = @JoinColumn(name = "NetworkId"), inverseJoinColumns = @JoinColumn(name = "HostId"))
    Set<VmeHost> hosts = new HashSet<>();

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "Type")
    String type;

    @Basic
    @Column(name = "Cidr")
    String cidr;

    @Basic
    @Column(name = "Status")
    String status;

    @Basic
    @Column(name = "Condition", nullable = false)
    CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime updated;

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        // Returns null when no cloud is set, instead of throwing.
        return nonNull(cloud) ? cloud.getDiscoveryItem() : null;
    }

    @Override
    public Hierarchical getParent() {
        return cloud;
    }

    @Override
    public boolean isAccessible() {
        // True only when this network's condition reports normal and the cloud is accessible. A
        // null condition or a null cloud throws NullPointerException.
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
    public String toString() {
        // Prints only id, name and uuid, so logging never loads the lazy cloud or hosts.
        return "VmeNetwork{id=" + id
                + ", name='" + name + "'"
                + ", uuid='" + uuid + "'"
                + "}";
    }
}
