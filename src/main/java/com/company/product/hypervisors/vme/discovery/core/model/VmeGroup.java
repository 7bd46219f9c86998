/*
 * Persists a group found under a VmeDiscoveryItem, with its uuid, optional code and location, and
 * a many-to-many link to VmeCloud records through the vme_GroupClouds join table. Unlike the item,
 * a group stores its condition in a column and accepts changes through setCondition. Accessibility
 * combines the group's own condition with that of the parent item, which getParent returns.
 */
package com.company.product.hypervisors.vme.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Table(name = "vme_Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeGroup implements DiscoveryItemAware<VmeDiscoveryItem>, Hierarchical {
    /**
     * These constants hold the property names of the discoveryItem and uuid fields, so query code
     * can refer to them without repeating the literals.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    /**
     * Loaded lazily, so getParent and isAccessible may trigger loading the item, which in
     * Hibernate needs the persistence context that loaded the group to still be open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    VmeDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "Code")
    String code;

    @Basic
    @Column(name = "Location")
    String location;

    /**
     * Starts as an empty set so a new group never has a null collection; this side owns the join
     * table, so changes made here are what get written to vme_GroupClouds.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "vme_GroupClouds",
            joinColumns = @JoinColumn(name = "GroupId"),
            inverseJoinColumns = @JoinColumn(name = "CloudId")
    )
    Set<VmeCloud> clouds = new HashSet<>();

    /**
     * Stored and required, unlike VmeDiscoveryItem, which derives its condition from state info.
     */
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
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public VmeDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Both the group's own condition and its parent item must be normal. Example: a group
        // marked NORMAL under an item whose state is ERROR reports false.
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
        // Lists only id, name and uuid, leaving out the lazy discoveryItem and clouds so printing
        // a group does not load them.
        return "VmeGroup{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
