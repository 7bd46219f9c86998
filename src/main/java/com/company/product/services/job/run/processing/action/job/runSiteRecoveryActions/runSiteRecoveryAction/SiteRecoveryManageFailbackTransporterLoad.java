package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Transporter load of a failback. When the action powers off source VMs, the original VM of each
 * object (its target) is powered off before the failback overwrites it, and, outside a test, the
 * failed-over VM (its source) before the last copy pass.
 */
@Component("SiteRecoveryManageFailbackTransporterLoad")
@Scope("prototype")
public class SiteRecoveryManageFailbackTransporterLoad extends AbstractSiteRecoveryManageTransporterLoad {

    @Override
    protected List<String> getPoweredOffVmVids(RunSiteRecoveryActionRequest request, JobExecution jobExecution) throws Exception {
        List<String> vmVids = new ArrayList<>();
        if (isPowerOffSourceVm(request)) {
            for (SourceObject actionObject : request.getActionRunContext().getActionObjects()) {
                vmVids.add(actionObject.getTargetVid());
                if (!jobExecution.isTestSiteRecovery()) {
                    vmVids.add(actionObject.getSourceVid());
                }
            }
        }
        return vmVids;
    }
}
