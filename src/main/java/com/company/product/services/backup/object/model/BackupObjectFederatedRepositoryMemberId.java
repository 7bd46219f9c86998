/*
 * Composite key for BackupObjectFederatedRepositoryMember; under @IdClass, its field names and
 * types must match that entity's two @Id fields.
 */
package com.company.product.services.backup.object.model;

import java.io.Serializable;
import java.util.Objects;

public class BackupObjectFederatedRepositoryMemberId implements Serializable {
    private Long backupObjectId;
    private Long memberId;

    public BackupObjectFederatedRepositoryMemberId() {
    }

    public BackupObjectFederatedRepositoryMemberId(Long backupObjectId, Long memberId) {
        this.backupObjectId = backupObjectId;
        this.memberId = memberId;
    }

    /**
     * Keys are equal when both ids match, with nulls compared safely; hashCode uses the same pair
     * so equal keys hash alike in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupObjectFederatedRepositoryMemberId that = (BackupObjectFederatedRepositoryMemberId) o;
        return Objects.equals(backupObjectId, that.backupObjectId) &&
                Objects.equals(memberId, that.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupObjectId, memberId);
    }
}
