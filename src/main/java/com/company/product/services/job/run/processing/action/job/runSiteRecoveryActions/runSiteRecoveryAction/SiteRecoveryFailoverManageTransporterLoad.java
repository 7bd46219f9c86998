package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Transporter load of a failover. Only a planned failover that is not a test powers off the
 * original VMs, the replication sources of the replicas that the action fails over.
 */
@Component("SiteRecoveryFailoverManageTransporterLoad")
@Scope("prototype")
public class SiteRecoveryFailoverManageTransporterLoad extends AbstractSiteRecoveryManageTransporterLoad {

    @Autowired
    private JobService jobService;

    @Override
    protected List<String> getPoweredOffVmVids(RunSiteRecoveryActionRequest request, JobExecution jobExecution) throws Exception {
        List<String> vmVids = new ArrayList<>();
        if (jobExecution.isPlannedFailover() && !jobExecution.isTestSiteRecovery() && isPowerOffSourceVm(request)) {
            for (SourceObject actionObject : request.getActionRunContext().getActionObjects()) {
                vmVids.add(jobService.getReplicationSourceVidFromTargetVid(actionObject.getSourceVid()));
            }
        }
        return vmVids;
    }
}
