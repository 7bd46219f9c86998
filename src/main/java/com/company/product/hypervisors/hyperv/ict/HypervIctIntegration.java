package com.company.product.hypervisors.hyperv.ict;

import com.company.product.hypervisors.hyperv.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.hyperv.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.integration.AbstractListedItemsIctServiceIntegration;
import com.company.product.services.ict.integration.DefaultIctServiceIntegration;
import com.company.product.services.job.management.core.model.Job;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * ICT integration of Hyper-V jobs and site recovery actions: the Hyper-V collect and apply
 * operations run through the shared utility service, for the failover and failback actions too; a
 * site recovery job hands each action to the integration of its hypervisor, as the default
 * integration does. A replication from backups is followed, as recovery jobs are, by the ICT
 * after a Hyper-V backup run.
 */
@Service
public class HypervIctIntegration extends AbstractListedItemsIctServiceIntegration {

    @Autowired
    private DefaultIctServiceIntegration defaultIctServiceIntegration;

    @Autowired
    public HypervIctIntegration(@Qualifier("HypervCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation,
            @Qualifier("HypervApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation) {
        super("Hyper-V", "Hyper-V ICT check service", collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        if (request.getJob().getType() == Job.TYPE.SITE_RECOVERY) {
            defaultIctServiceIntegration.runIctOnJob(request);
            return;
        }
        super.runIctOnJob(request);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        return true;
    }
}
