package com.company.product.hypervisors.physical.bmr.core.services;

import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.operations.RecoverBmrOperation;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.JobServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Bare metal recovery sessions: a machine booted from the recovery media opens a session, the
 * user picks what to restore and starts it, and the session can be stopped or removed.
 */
@Service
public class BareMetalRecoveryService {

    @Autowired
    private RecoverBmrOperation recoverBmrOperation;

    public CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest request) throws BareMetalRecoveryServiceException {
        return recoverBmrOperation.createRecoverySession(request);
    }

    /**
     * The session, kept alive by this call, or null once it has expired or was removed.
     */
    public RecoveryInfo checkRecoverySession(String sessionUuid) {
        return recoverBmrOperation.checkRecoverySession(sessionUuid);
    }

    public void recover(StartRecoverRequest request) throws BareMetalRecoveryServiceException {
        recoverBmrOperation.recover(request);
    }

    public void stop(String sessionUuid) {
        recoverBmrOperation.stop(sessionUuid);
    }

    public void removeRecoverySession(String sessionUuid) {
        recoverBmrOperation.removeRecoverySession(sessionUuid);
    }

    /**
     * Stops the running recoveries that read from the repository, as before the repository is
     * detached, removed or otherwise made unavailable, and waits for them to end.
     */
    public void stopAllRunningRecoverySessionsBySourceRepository(BackupRepository br, BackupService.REPO_ACTION action) throws JobServiceException {
        recoverBmrOperation.stopAllRunningRecoverySessionsBySourceRepository(br, action);
    }
}
