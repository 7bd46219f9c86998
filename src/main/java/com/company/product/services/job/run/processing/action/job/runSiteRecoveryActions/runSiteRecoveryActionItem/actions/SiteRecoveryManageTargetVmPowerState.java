package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.ManageTargetVmPowerState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failover or failback: powers on the VM that the item leaves running (the target of the action
 * object) when the options of the action, or else of the job, ask for it.
 */
@Component("SiteRecoveryManageTargetVmPowerState")
@Scope("prototype")
public class SiteRecoveryManageTargetVmPowerState extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private ManageTargetVmPowerState manageTargetVmPowerState;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            Boolean powerVmsOn = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    SiteRecoveryAction action = gr.reattach(request.getSiteRecoveryActionWithDetails());
                    JobOptions options = action.getOptions() != null ? action.getOptions() : action.getJob().getJobOptions();
                    return (T) options.getPowerVmsOn();
                }
            });
            return manageTargetVmPowerState.powerOnTargetVm(powerVmsOn, request.getSiteRecoveryObject())
                    ? RunSiteRecoveryActionItemResponse.succeeded() : RunSiteRecoveryActionItemResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
