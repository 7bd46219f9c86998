/*
 * Maps each row of the BackupObjectFederatedRepositoryMembers join table as an immutable entity
 * keyed by the pair of backup object id and member id, with
 * BackupObjectFederatedRepositoryMemberId as the key class. BackupObject reaches these rows
 * through federatedMemberLinks, so queries can filter on memberId directly.
 */
package com.company.product.services.backup.object.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name="BackupObjectFederatedRepositoryMembers")
@IdClass(value = BackupObjectFederatedRepositoryMemberId.class)
public class BackupObjectFederatedRepositoryMember {
    @Id
    @Column(name="Id")
    private Long backupObjectId;
    /**
     * Repository id of the member, taken from the join table's second column.
     */
    @Id
    @Column(name="FederatedRepositoryMembers_Id")
    private Long memberId;
    //Maps the same "Id" column as backupObjectId, so it is read-only here.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Id", insertable = false, updatable = false)
    private BackupObject backupObject;

    public Long getBackupObjectId() {
        return backupObjectId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public BackupObject getBackupObject() {
        return backupObject;
    }
}
