package com.company.product.services.tape.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a backup object kept on tape into the DTO the UI shows.
 */
@Component
public class TapeBackupDtoConverter {

    @Autowired
    private TapeBackupService tapeBackupService;

    @Autowired
    private LockService lockService;

    /**
     * @param lockedStatus the backup object's lock status when the caller has it; looked up when
     *                     null
     */
    public TapeBackupObjectDto toDto(BackupObject bo, LockedStatus lockedStatus) throws TapeBackupServiceException {
        LockedStatus status = lockedStatus != null ? lockedStatus : lockService.getLockedStatus(bo);
        List<ApiConstants.LOCK_REASON> lockReasons = new ArrayList<>();
        if (status != null && status.getLockReasons() != null) {
            for (LockingConstants.LOCK_REASON reason : status.getLockReasons()) {
                lockReasons.add(ApiConstants.LOCK_REASON.valueOf(reason.name()));
            }
        }
        return new TapeBackupObjectDto()
                .setIncompleteBackups(hasIncompleteBackups(bo))
                .setLockReasons(lockReasons);
    }

    /**
     * True when a savepoint of the object is not wholly on tape, some of its parts missing.
     */
    private boolean hasIncompleteBackups(BackupObject bo) throws TapeBackupServiceException {
        if (bo.getSavepoints() == null) {
            return false;
        }
        for (Savepoint savepoint : bo.getSavepoints()) {
            if (savepoint.getTapeBackups() != null && !savepoint.getTapeBackups().isEmpty()
                    && !tapeBackupService.isFullySavepoint(savepoint)) {
                return true;
            }
        }
        return false;
    }
}
