package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.ManageTargetVmPowerState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the power-offs of a failover or failback item: powers off a VM of the item when the
 * action asks that source VMs be powered off. A VM that is gone, as after a disaster, leaves
 * nothing to do.
 */
public abstract class AbstractSiteRecoveryPowerOffVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    private ManageTargetVmPowerState manageTargetVmPowerState;

    /**
     * The VM to power off, or null when the action object has none.
     */
    protected abstract String getVmVid(SourceObject actionObject);

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            boolean powerOff = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) Boolean.valueOf(SiteRecoveryActionUtils.isPowerOffSourceVm(gr.reattach(request.getSiteRecoveryActionWithDetails())));
                }
            });
            if (!powerOff) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            String vmVid = getVmVid(gr.reattach(request.getSiteRecoveryObject()));
            if (vmVid == null || InventoryUtils.get(gr, vmVid) == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            return manageTargetVmPowerState.changePowerState(vmVid, false)
                    ? RunSiteRecoveryActionItemResponse.succeeded() : RunSiteRecoveryActionItemResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
