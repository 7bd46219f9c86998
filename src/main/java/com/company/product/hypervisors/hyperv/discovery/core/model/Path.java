package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A volume or cluster shared volume of a Hyper-V host where VM files and replicas can be placed.
 */
@Entity(name = "HypervPath")
@Table(name = "hyperv_Paths")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Path implements Hierarchical, Storage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "HostId", nullable = false)
    private HypervHost host;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Capacity", nullable = true)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = true)
    private Long freeSpace;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return host;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        return condition.isNormal() && host.isAccessible();
    }

    /**
     * A path is online while it is accessible; the job runs refresh the storages they write to.
     */
    @Override
    public boolean isOnline() {
        return isAccessible();
    }

    @Override
    public long getCapacity() {
        return capacity == null ? 0 : capacity;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace == null ? 0 : freeSpace;
    }

    @Override
    public long getAllocated() {
        return getCapacity() - getFreeSpace();
    }

    @Override
    public long getConsumed() {
        return getAllocated();
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public String getLocationName() {
        return host == null ? null : host.getName();
    }

    @Override
    public Stateful.STATE getState() {
        return condition != null && condition.isNormal() ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE;
    }
}
