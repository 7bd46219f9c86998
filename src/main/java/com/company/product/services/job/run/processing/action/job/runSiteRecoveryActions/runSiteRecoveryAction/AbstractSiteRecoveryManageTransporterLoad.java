package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageJobTransporterLoad;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Site recovery form of {@link ManageJobTransporterLoad}: before the items of the action run, it
 * registers one transporter load request for each object of the action, kept as
 * {@link ManageTransporterLoadState} in the action's context, and keeps the transporters that run
 * in a VM the action powers off out of the automatic selection. The post run drops the requests.
 */
public abstract class AbstractSiteRecoveryManageTransporterLoad extends AbstractSiteRecoveryAction
        implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

    @Autowired
    private ManageJobTransporterLoad manageJobTransporterLoad;

    @Autowired
    private TransporterService transporterService;

    /**
     * The VMs that the items of the action power off; a transporter running in one of them would
     * be lost while it works.
     */
    protected abstract List<String> getPoweredOffVmVids(RunSiteRecoveryActionRequest request, JobExecution jobExecution) throws Exception;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
        try {
            RunSiteRecoveryActionContext context = request.getActionRunContext();
            List<String> actionObjectVids = new ArrayList<>();
            for (SourceObject actionObject : context.getActionObjects()) {
                actionObjectVids.add(InventoryTypeService.toVid(actionObject));
            }
            context.addActionState(manageJobTransporterLoad.registerLoad(request.getJobRunContext().getJob(), actionObjectVids));

            JobExecution jobExecution = gr.get(JobExecution.class, request.getJobRunContext().getJobExecutionId());
            Set<Long> excludedTransporterIds = new HashSet<>();
            for (String vmVid : getPoweredOffVmVids(request, jobExecution)) {
                TransporterHost vmTransporter = vmVid == null ? null : transporterService.getByVmVid(vmVid);
                if (vmTransporter != null) {
                    excludedTransporterIds.add(vmTransporter.getId());
                }
            }
            context.setExcludedAutomaticTransporterIds(excludedTransporterIds);
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
        try {
            manageJobTransporterLoad.unregisterLoad(request.getJobRunContext().getJob());
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    protected boolean isPowerOffSourceVm(RunSiteRecoveryActionRequest request) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) Boolean.valueOf(SiteRecoveryActionUtils.isPowerOffSourceVm(gr.reattach(request.getSiteRecoveryActionWithDetails())));
            }
        });
    }
}
