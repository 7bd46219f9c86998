/*
 * Keeps one baseline row per repository, keyed by repository id, holding a corrupted-savepoint
 * count and an optional count attributed to a legacy owner. Caching is disabled, and fields are
 * set only through the constructors, since there are no setters.
 */
package com.company.product.services.backup.repository.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "FiJobRepairBaselines")
@Access(AccessType.FIELD)
@Cacheable(false)
public class FiJobRepairBaseline {
    @Id
    @Column(name = "RepositoryId", nullable = false)
    private Long repositoryId;

    @Column(name = "CorruptedSavepointCount", nullable = false)
    private Long corruptedSavepointCount;

    @Column(name = "LegacyOwnerCorruptedSavepointCount")
    private Long legacyOwnerCount;

    /**
     * Required by JPA to create instances when rows are loaded.
     */
    protected FiJobRepairBaseline() {
    }

    /**
     * Leaves the legacy owner count null.
     */
    public FiJobRepairBaseline(Long repositoryId, long corruptedSavepointCount) {
        this(repositoryId, corruptedSavepointCount, null);
    }

    public FiJobRepairBaseline(Long repositoryId, long corruptedSavepointCount, Long legacyOwnerCount) {
        this.repositoryId = repositoryId;
        this.corruptedSavepointCount = corruptedSavepointCount;
        this.legacyOwnerCount = legacyOwnerCount;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    /**
     * Unboxes the stored count; the constructors take a primitive, so they never store null.
     */
    public long getCorruptedSavepointCount() {
        return corruptedSavepointCount;
    }

    public Long getLegacyOwnerCount() {
        return legacyOwnerCount;
    }
}
