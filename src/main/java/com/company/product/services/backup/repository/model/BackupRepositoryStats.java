/*
 * Stores one row of capacity and usage figures for a backup repository, with optional federated
 * counterparts for allocated, consumed and logical size. The public getters for those three return
 * the federated figure when federated allocated or consumed is above zero, while the Raw getters
 * return the stored local value. Most setters turn null into zero and return this so calls can be
 * chained. update copies every field except id from another instance and is shared by
 * cloneInstance and updateItem, and two checks compare free space with a percent or byte
 * threshold.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.utils.NumberUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "BackupRepositoryStats")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupRepositoryStats {
    /**
     * Assigned by the database identity column on insert; null until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    @Basic
    @Column(name = "Allocated", nullable = false)
    private Long allocated;

    /**
     * The federated columns are nullable, unlike their local counterparts; their getters report
     * null as 0.
     */
    @Basic
    @Column(name = "FederatedAllocated")
    private Long federatedAllocated;

    @Basic
    @Column(name = "Consumed", nullable = false)
    private Long consumed;

    @Basic
    @Column(name = "FederatedConsumed")
    private Long federatedConsumed;

    @Basic
    @Column(name = "LogicalSize")
    private Long logicalSize;

    @Basic
    @Column(name = "FederatedLogicalSize")
    private Long federatedLogicalSize;

    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    private Integer deduplicationRatio;

    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    private Integer compressionRatio;

    /**
     * Starts at 0 for new objects, but setBackupCount stores null as given.
     */
    @Basic
    @Column(name = "BackupCount", nullable = false)
    private Long backupCount = 0L;

    @Basic
    @Column(name = "ObjectLockSupported", nullable = false)
    private Boolean objectLockSupported;

    /**
     * Stored as a millisecond long through the Hibernate type named in the annotation.
     */
    @Column(name = "RepositoryTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime repositoryTime;

    @Column(name = "UpdatedRepositoryTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updatedRepositoryTime;

    @Basic
    @Column(name = "CorruptedSavepointCountBeforeSpaceReclaimRepair", nullable = true)
    private Long corruptedSavepointCountBeforeSpaceReclaimRepair;

    /**
     * A federated value above zero wins. Example: allocated 100 with federated null or 0 gives
     * 100, and with federated 250 gives 250. The local value is null until it is set.
     */
    public Long getAllocated() {
        return this.getFederatedAllocated() > 0 ? this.getFederatedAllocated() : allocated;
    }

    public Long getRawAllocated() {
        return allocated;
    }

    public BackupRepositoryStats setAllocated(Long allocated) {
        // Null becomes 0 to fit the non-null column; the other coercing setters work the same way.
        this.allocated = allocated == null ? 0 : allocated;
        return this;
    }

    public Long getFederatedAllocated() {
        return federatedAllocated == null ? 0 : federatedAllocated;
    }

    /**
     * Stored as given, null included, so the column can stay empty.
     */
    public BackupRepositoryStats setFederatedAllocated(Long federatedAllocated) {
        this.federatedAllocated = federatedAllocated;
        return this;
    }

    public Integer getDeduplicationRatio() {
        return deduplicationRatio;
    }

    public BackupRepositoryStats setDeduplicationRatio(Integer deduplicationRatio) {
        this.deduplicationRatio = deduplicationRatio == null ? 0 : deduplicationRatio;
        return this;
    }

    public Integer getCompressionRatio() {
        return compressionRatio;
    }

    public BackupRepositoryStats setCompressionRatio(Integer compressionRatio) {
        this.compressionRatio = compressionRatio == null ? 0 : compressionRatio;
        return this;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCapacity() {
        return capacity;
    }

    public BackupRepositoryStats setCapacity(Long capacity) {
        this.capacity = capacity == null ? 0 : capacity;
        return this;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public BackupRepositoryStats setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace == null ? 0 : freeSpace;
        return this;
    }

    public Long getBackupCount() {
        return backupCount;
    }

    public BackupRepositoryStats setBackupCount(Long backupCount) {
        this.backupCount = backupCount;
        return this;
    }

    /**
     * Follows the same rule as getAllocated, based on federatedConsumed.
     */
    public Long getConsumed() {
        return this.getFederatedConsumed() > 0 ? this.getFederatedConsumed() : consumed;
    }

    public Long getRawConsumed() {
        return consumed;
    }

    public BackupRepositoryStats setConsumed(Long consumed) {
        this.consumed = consumed == null ? 0 : consumed;
        return this;
    }

    public Long getFederatedConsumed() {
        return this.federatedConsumed == null ? 0 : this.federatedConsumed;
    }

    public BackupRepositoryStats setFederatedConsumed(Long federatedConsumed) {
        this.federatedConsumed = federatedConsumed;
        return this;
    }

    /**
     * The choice depends on federated consumed, not on the federated logical size. When federated
     * consumed is above zero, federatedLogicalSize is returned as stored, even if it is null.
     */
    public Long getLogicalSize() {
        return this.getFederatedConsumed() > 0 ? this.federatedLogicalSize : logicalSize;
    }

    public Long getRawLogicalSize() {
        return logicalSize;
    }

    public BackupRepositoryStats setLogicalSize(Long logicalSize) {
        this.logicalSize = logicalSize;
        return this;
    }

    public Long getFederatedLogicalSize() {
        return this.federatedLogicalSize;
    }

    public BackupRepositoryStats setFederatedLogicalSize(Long federatedLogicalSize) {
        this.federatedLogicalSize = federatedLogicalSize;
        return this;
    }

    public Boolean getObjectLockSupported() {
        return objectLockSupported;
    }

    public BackupRepositoryStats setObjectLockSupported(Boolean objectLockSupported) {
        this.objectLockSupported = objectLockSupported;
        return this;
    }

    public DateTime getRepositoryTime() {
        return repositoryTime;
    }

    public BackupRepositoryStats setRepositoryTime(DateTime repositoryTime) {
        this.repositoryTime = repositoryTime;
        return this;
    }

    public DateTime getUpdatedRepositoryTime() {
        return updatedRepositoryTime;
    }

    public BackupRepositoryStats setUpdatedRepositoryTime(DateTime updatedRepositoryTime) {
        this.updatedRepositoryTime = updatedRepositoryTime;
        return this;
    }

    public Long getCorruptedSavepointCountBeforeSpaceReclaimRepair() {
        return this.corruptedSavepointCountBeforeSpaceReclaimRepair;
    }

    public BackupRepositoryStats setCorruptedSavepointCountBeforeSpaceReclaimRepair(Long corruptedSavepointCountBeforeSpaceReclaimRepair) {
        this.corruptedSavepointCountBeforeSpaceReclaimRepair = corruptedSavepointCountBeforeSpaceReclaimRepair;
        return this;
    }

    /**
     * Returns false when capacity or free space is unknown or capacity is zero, before
     * NumberUtils.percent is called. Otherwise it is true only when the computed free percentage
     * is strictly below the threshold.
     */
    public boolean isFreeLowerPercent(int percent) {
        if (capacity == null || freeSpace == null || capacity == 0) {
            return false;
        }
        int freeSpacePercent = NumberUtils.percent(freeSpace, capacity);
        return freeSpacePercent < percent;
    }

    /**
     * Unknown free space counts as not low. Otherwise the test is a strict less-than against the
     * byte threshold.
     */
    public boolean isFreeLowerAbs(long bytes) {
        if (freeSpace == null) {
            return false;
        }
        return freeSpace < bytes;
    }

    /**
     * The copy gets a null id because update does not copy it, so it is a separate, unsaved
     * entity.
     */
    public BackupRepositoryStats cloneInstance() {
        BackupRepositoryStats clone = new BackupRepositoryStats();
        clone.update(this);
        return clone;
    }

    /**
     * Copies the values into this instance and keeps its own id.
     */
    public BackupRepositoryStats updateItem(BackupRepositoryStats newItem) {
        update(newItem);
        return this;
    }

    private void update(BackupRepositoryStats newItem) {
        // The Raw getters are used so that local allocated, consumed and logical size are copied
        // as stored, not replaced by federated ones. Federated allocated and consumed pass through
        // getters that turn null into 0, so the target holds 0 there. Null ratios, capacity and
        // free space also become 0 through their setters.
        setAllocated(newItem.getRawAllocated())
                .setFederatedAllocated(newItem.getFederatedAllocated())
                .setBackupCount(newItem.getBackupCount())
                .setCapacity(newItem.getCapacity())
                .setCompressionRatio(newItem.getCompressionRatio())
                .setConsumed(newItem.getRawConsumed())
                .setFederatedConsumed(newItem.getFederatedConsumed())
                .setLogicalSize(newItem.getRawLogicalSize())
                .setFederatedLogicalSize(newItem.getFederatedLogicalSize())
                .setDeduplicationRatio(newItem.getDeduplicationRatio())
                .setObjectLockSupported(newItem.getObjectLockSupported())
                .setRepositoryTime(newItem.getRepositoryTime())
                .setUpdatedRepositoryTime(newItem.getUpdatedRepositoryTime())
                .setFreeSpace(newItem.getFreeSpace())
                .setCorruptedSavepointCountBeforeSpaceReclaimRepair(newItem.getCorruptedSavepointCountBeforeSpaceReclaimRepair());
    }
}
