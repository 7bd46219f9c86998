/*
 * Connects AWS to the ICT check service. Job checks go through the shared utility service with the
 * AWS-qualified collect and apply operations, a fixed lock owner and the discovery alerter. Site
 * recovery jobs are handed to the default integration instead. Source-object validation uses only
 * the collect operation, ransomware exclusion items are handled by a separate operation keyed by
 * hypervisor type, and replication from backup jobs is reported as unsupported.
 */
package com.company.product.hypervisors.aws.ict;

import com.company.product.hypervisors.aws.ict.operations.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.aws.ict.operations.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnRansomwareExclusionItemRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.DefaultIctServiceIntegration;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.integration.operation.ApplyRansomwareExclusionItemIctChangesOperation;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to provide the ICT Integration for AWS.
 *
 */
@Service
public class AwsIctIntegration implements IctServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    @Qualifier("AwsCollectJobIctChangesOperation")
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    @Qualifier("AwsApplyJobIctChangesOperation")
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * Operation applying ICT changes for ransomware exclusion items of the requested hypervisor type.
     */
    @Autowired
    private ApplyRansomwareExclusionItemIctChangesOperation applyRansomwareExclusionItemIctChangesOperation;

    /**
     * A single static owner is shared by every job check this integration starts and is passed
     * with each runIctOnJob call.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("AWS ICT check service");

    @Autowired
    private DefaultIctServiceIntegration defaultIctServiceIntegration;

    @Override
    public void runIctOnJob(final RunIctOnJobRequest request) throws IctServiceException {
        // A site recovery job is followed through its actions, each by the integration of its hypervisor.
        if (request.getJob().getType() == Job.TYPE.SITE_RECOVERY) {
            // Returning straight away keeps the AWS collect and apply operations from also running
            // on the site recovery job.
            defaultIctServiceIntegration.runIctOnJob(request);
            return;
        }
        // All other job types run the collect-then-apply pair under the AWS lock owner, with
        // findings reported through the discovery alerter.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation,
                DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Site recovery actions reuse the same AWS operation pair, but no lock owner or alerter is
        // passed for them.
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation,
                applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(final RunIctOnSourceObjectRequest request)
                                                             throws IctServiceException {
        try {
            // Validation consults only the collect operation's source-object check; the apply
            // operation plays no part here.
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            // Any Throwable from the check is wrapped, so callers see only IctServiceException.
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Returning false tells callers that AWS jobs cannot be replicated from a backup job.
        return false;
    }

    /**
     * @see IctServiceIntegration
     * Overwrite to provide the possibility to run ICT checks for ransomware exclusion items.
     *
     */
    @Override
    public void runIctOnRansomwareExclusionItems(final RunIctOnRansomwareExclusionItemRequest request) throws IctServiceException {
        try {
            // Only the hypervisor type is taken from the request and passed to the operation; any
            // other failure is wrapped below as IctServiceException.
            applyRansomwareExclusionItemIctChangesOperation.run(request.getHvType());

        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
