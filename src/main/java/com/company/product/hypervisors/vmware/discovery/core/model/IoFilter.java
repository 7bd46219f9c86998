/*
 * Stores one IO filter of a cluster as a JPA entity in the vmware_IoFilters table, cached in
 * Hibernate's second-level cache with read-write concurrency. Setters return the instance so
 * fields can be set in one chain. cloneInstance builds a fresh row for a given cluster, stamps its
 * added time, and then copies the descriptive fields through the private update method. updateItem
 * copies the same fields onto an existing row, so both paths keep one definition of which fields
 * move between instances.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Represents an IO filter within a cluster.
 *
 */
@Entity
@Table(name = "vmware_IoFilters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class IoFilter implements Identifiable {
    /**
     * Holds the same text as the name of the cluster field below.
     */
    public static final String CLUSTER_COLUMN = "cluster";

    public enum OPERATION_TYPE {
        INSTALL, UPGRADE, UNINSTALL;

    }

    /**
     * Assigned by the database on insert, so it is null on any instance that has not been
     * persisted, such as one returned by cloneInstance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "IoFilterId", nullable = false)
    private String ioFilterId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "OperationType", nullable = false)
    private OPERATION_TYPE operationType;

    /**
     * Loaded lazily and required; a filter must have a cluster set before it is flushed, or the
     * not-null join column rejects it.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private Cluster cluster;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "Vendor")
    private String vendor;

    @Basic
    @Column(name = "VibUrl")
    private String vibUrl;

    /**
     * Kept as free text; nothing here parses or checks its format.
     */
    @Basic
    @Column(name = "ReleaseDate")
    private String releaseDate;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Mapped through the custom Hibernate type named in the annotation rather than a standard
     * temporal column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public IoFilter setId(Long id) {
        this.id = id;
        return this;
    }

    public String getIoFilterId() {
        return ioFilterId;
    }

    public IoFilter setIoFilterId(String ioFilterId) {
        this.ioFilterId = ioFilterId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public IoFilter setName(String name) {
        this.name = name;
        return this;
    }

    public OPERATION_TYPE getOperationType() {
        return operationType;
    }

    public IoFilter setOperationType(OPERATION_TYPE operationType) {
        this.operationType = operationType;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public IoFilter setCluster(final Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public IoFilter setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public IoFilter setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    public String getVibUrl() {
        return vibUrl;
    }

    public IoFilter setVibUrl(String vibUrl) {
        this.vibUrl = vibUrl;
        return this;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public IoFilter setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
        return this;
    }

    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    /**
     * This is the condition setter; update relies on it under this name.
     */
    public IoFilter setCondition_2(Hierarchical.CONDITION condition) {
        this.condition = condition;
        return this;
    }

    /**
     * Delegates to the condition, so it throws NullPointerException when condition has not been
     * set.
     */
    public boolean isNormal() {
        return condition.isNormal();
    }

    public DateTime getAdded() {
        return added;
    }

    public IoFilter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public IoFilter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * The copy gets the given cluster and the current time as added, keeps a null id so saving it
     * inserts a new row, and leaves updated null.
     */
    public IoFilter cloneInstance(final Cluster cluster) {
        IoFilter ioFilter = new IoFilter().setCluster(cluster).setAdded(DatetimeUtils.getCurrentDatetime());
        ioFilter.update(this);

        return ioFilter;
    }

    /**
     * Overwrites this row's descriptive fields from newItem while keeping its id, cluster, added
     * and updated values, and returns this for chaining.
     */
    public IoFilter updateItem(final IoFilter newItem) {
        update(newItem);
        return this;
    }

    /**
     * Copies every value as is, so a null in the source overwrites a set value here; a null name,
     * filter id, operation type or condition leaves the row unable to pass its not-null columns.
     */
    private void update(IoFilter ioFilter) {
        setName(ioFilter.getName()).setIoFilterId(ioFilter.getIoFilterId())
                .setOperationType(ioFilter.getOperationType()).setVersion(ioFilter.getVersion())
                .setVendor(ioFilter.getVendor()).setVibUrl(ioFilter.getVibUrl())
                .setReleaseDate(ioFilter.getReleaseDate()).setCondition_2(ioFilter.getCondition());
    }
}
