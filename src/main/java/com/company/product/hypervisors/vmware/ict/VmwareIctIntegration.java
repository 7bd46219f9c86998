/*
 * VMware integrity-check entry point that routes each kind of check request to the matching
 * helper. Job and site-recovery-action checks hand the VMware collect and apply operations to the
 * shared utility service, while site recovery jobs go to the default integration instead. Source
 * objects are checked by the collect operation alone. Monitoring checks apply changes and then
 * start monitoring, and ransomware exclusion items are handled by hypervisor type. Three of the
 * methods turn any thrown failure into an IctServiceException.
 */
package com.company.product.hypervisors.vmware.ict;

import com.company.product.hypervisors.vmware.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vmware.ict.operation.ApplyMonitoringIctChangesOperation;
import com.company.product.hypervisors.vmware.ict.operation.CollectJobIctChangesOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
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

@Service
public class VmwareIctIntegration implements IctServiceIntegration {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    @Qualifier("VmwareCollectJobIctChangesOperation")
    private CollectJobIctChangesOperation collectJobIctChangesOperation;
    @Autowired
    @Qualifier("VmwareApplyJobIctChangesOperation")
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;
    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;
    @Autowired
    @Qualifier("VmwareApplyMonitoringIctChangesOperation")
    private ApplyMonitoringIctChangesOperation applyMonitoringIctChangesOperation;
    @Autowired
    private ApplyRansomwareExclusionItemIctChangesOperation applyRansomwareExclusionItemIctChangesOperation;
    @Autowired
    private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;
    @Autowired
    private DefaultIctServiceIntegration defaultIctServiceIntegration;

    /**
     * Fixed lock owner shared by every job check from this class; only the job path passes it, so
     * site recovery action checks run without it.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // A site recovery job is followed through its actions, each by the integration of its hypervisor.
        if (request.getJob().getType() == Job.TYPE.SITE_RECOVERY) {
            // The return skips the VMware collect and apply path, so a site recovery job is never
            // checked as a plain VMware job.
            defaultIctServiceIntegration.runIctOnJob(request);
            return;
        }
        // Both operations and the lock owner go to the utility service, which decides how
        // collection and application are run for the job.
        ictOperationUtilityService.runIctOnJob(
                request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Uses the same collect and apply pair as job checks, but without a lock owner or alerter.
        ictOperationUtilityService.runIctOnSiteRecoveryAction(
                request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(
            RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            // Only collection runs here; no changes are applied while a source object is being
            // validated.
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            // Catching Throwable also wraps Errors and runtime exceptions, so callers only ever
            // see IctServiceException.
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always true for VMware, with no check of the job or request.
        return true;
    }

    @Override
    public void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
        try {
            // Runs before monitoring starts; if applying fails, startMonitoring is skipped and the
            // failure is rethrown wrapped.
            applyMonitoringIctChangesOperation.run();
            vmwareMonitoringServiceIntegration.startMonitoring();
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public void runIctOnRansomwareExclusionItems(RunIctOnRansomwareExclusionItemRequest request) throws IctServiceException {
        try {
            // Only the hypervisor type from the request is used; its other fields are ignored
            // here.
            applyRansomwareExclusionItemIctChangesOperation.run(request.getHvType());
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
