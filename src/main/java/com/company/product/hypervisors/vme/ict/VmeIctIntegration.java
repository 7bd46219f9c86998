/*
 * Spring service that plugs VME into the ICT service. Job checks are handed to the shared utility
 * service together with this class's collect and apply operations, a fixed lock owner and the
 * discovery alerter. Source-object validation goes straight to the collect operation. Site
 * recovery always throws FeatureNotSupportedException, and replication from backup jobs is
 * reported as unsupported.
 */
package com.company.product.hypervisors.vme.ict;

import com.company.product.hypervisors.vme.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vme.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmeIctIntegration implements IctServiceIntegration {
    /**
     * The qualifier selects the alerter bean registered as AlerterDiscovery rather than any other
     * Alerter.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * One lock owner, created once when the class loads, is passed to every job check run from
     * here.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("HPE VM Essentials ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // The utility service drives the run; this method adds only the VME operations, lock owner
        // and alerter.
        ictOperationUtilityService.runIctOnJob(
                request,
                collectJobIctChangesOperation,
                applyJobIctChangesOperation,
                DEFAULT_LOCK_OWNER,
                alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        throw new FeatureNotSupportedException("Site Recovery for HPE VM Essentials is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any Throwable, Errors included, is wrapped, so callers only ever see
        // IctServiceException.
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
