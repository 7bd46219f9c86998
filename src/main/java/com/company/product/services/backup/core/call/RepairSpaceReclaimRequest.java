package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to repair a storage space reclaim on a repository. It keeps the repair locks
 * held on the repository and on its member repositories.
 * Ensure {@link #fiJobRepository} is set before passing in the request
 *
 */
@Data
@Accessors(chain = true)
public class RepairSpaceReclaimRequest extends AsyncSupportedRequest {

    //<editor-fold desc="Field">
    //======================================================================================================================

    // arguments
    private final Long repositoryId;
    /**
     * A LinkedHashMap keeps members in insertion order, so getMemberRepositoryIds lists them in
     * the order their locks were held.
     */
    private final Map<Long, LockContainer> memberRepairLocks = new LinkedHashMap<>();
    private boolean fiJobRepository;
    private LockContainer repositoryRepairLock;
    //</editor-fold>

    //<editor-fold desc="Method">
    //======================================================================================================================

    public void holdMemberRepairLock(Long memberId, LockContainer lock) {
        // Holding a lock again for the same member replaces the earlier entry. The replaced lock
        // is not released here.
        this.memberRepairLocks.put(memberId, lock);
    }

    /**
     * This checks key presence only, so a member held with a null lock still counts as owned.
     */
    public boolean ownsMemberRepairLock(Long memberId) {
        return memberRepairLocks.containsKey(memberId);
    }

    public List<Long> getMemberRepositoryIds() {
        // This returns an unmodifiable snapshot. List.copyOf throws NullPointerException if any
        // member ID is null.
        return List.copyOf(memberRepairLocks.keySet());
    }

    /**
     * This replaces the Lombok toString, so the lock fields are never printed.
     */
    public String toString() {
        return "RepairSpaceReclaimRequest{\n" +
                " BackupRepositoryId=" + repositoryId +
                '}';
    }
    //</editor-fold>

    //<editor-fold desc="Constructor">
    //======================================================================================================================

    public RepairSpaceReclaimRequest(BackupRepository br) {
        // Only the ID is kept. A null br throws NullPointerException here.
        this.repositoryId = br.getId();
    }
    //</editor-fold>
}
