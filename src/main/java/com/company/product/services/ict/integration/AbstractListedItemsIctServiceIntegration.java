package com.company.product.services.ict.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * ICT integration of a hypervisor whose jobs list their items one by one: its collect and apply
 * operations run through the shared utility service. Site recovery actions are refused, unless the
 * integration of a hypervisor that has them runs them through the same operations.
 */
public abstract class AbstractListedItemsIctServiceIntegration implements IctServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    private final String hypervisorName;

    protected final AbstractCollectIctChangesOperation collectJobIctChangesOperation;

    protected final AbstractListedItemsApplyJobIctChangesOperation applyJobIctChangesOperation;

    /**
     * One owner is shared by every job ICT run of this integration.
     */
    private final LockOwner lockOwner;

    protected AbstractListedItemsIctServiceIntegration(String hypervisorName, String lockOwnerName,
            AbstractCollectIctChangesOperation collectJobIctChangesOperation,
            AbstractListedItemsApplyJobIctChangesOperation applyJobIctChangesOperation) {
        this.hypervisorName = hypervisorName;
        this.collectJobIctChangesOperation = collectJobIctChangesOperation;
        this.applyJobIctChangesOperation = applyJobIctChangesOperation;
        this.lockOwner = LockOwner.create(lockOwnerName);
    }

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, lockOwner, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        throw new FeatureNotSupportedException("Site Recovery for " + hypervisorName + " is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        return false;
    }
}
