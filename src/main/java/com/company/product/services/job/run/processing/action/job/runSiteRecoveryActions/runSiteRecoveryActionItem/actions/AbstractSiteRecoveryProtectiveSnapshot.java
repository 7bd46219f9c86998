package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.snapshot.SnapshotService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Takes a protective snapshot of a VM of a site recovery item before the item changes it, and
 * cleans it up in the post run: the VM is reverted to the snapshot when the item's run was marked
 * failed, and the snapshot is removed in every case.
 */
public abstract class AbstractSiteRecoveryProtectiveSnapshot extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {

    /**
     * Action state telling that the main run of the item failed.
     */
    public static final class RunActionFailedState {
    }

    @Autowired
    protected SnapshotService snapshotService;

    /**
     * The vid of the VM to protect, or null when there is none.
     */
    protected abstract String getProtectedVmVid(SourceObject actionObject);

    /**
     * Marks the main run of the item as failed, so that the post run reverts the VM.
     */
    public static void markRunActionFailed(RunSiteRecoveryActionItemContext context) {
        context.addActionState(new RunActionFailedState());
    }

    protected boolean isRunActionFailed(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getActionState(RunActionFailedState.class) != null;
    }

    /**
     * Skipped when the VM to protect does not exist.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            VirtualMachine vm = getProtectedVm(request);
            if (vm == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            DoVmSnapshotActionResponse response = snapshotService.createSnapshot(vm);
            if (response == null || response.isFailed()) {
                String reason = Lang.get("services.jobrunner.so.rollback.snapshot.create.failed", vm.getName());
                alerter.error(reason);
                return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(false);
            }
            request.getActionItemContext().setTemporarySnapshotId(response.getSnapshotId());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        return runCleanupAfterMainRun(request);
    }

    /**
     * Skipped when no snapshot was taken.
     */
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext context = request.getActionItemContext();
        String snapshotId = context.getTemporarySnapshotId();
        if (snapshotId == null) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        try {
            VirtualMachine vm = getProtectedVm(request);
            if (vm == null) {
                context.setTemporarySnapshotId(null);
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            if (isRunActionFailed(request)) {
                DoVmSnapshotActionResponse revertResponse = snapshotService.revertToSnapshot(vm, snapshotId);
                if (revertResponse == null || revertResponse.isFailed()) {
                    String reason = Lang.get("services.jobrunner.so.rollback.snapshot.revert.failed", vm.getName(), snapshotId);
                    alerter.error(reason);
                    return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(true);
                }
            }
            DoVmSnapshotActionResponse destroyResponse = snapshotService.destroySnapshot(vm, snapshotId);
            if (destroyResponse != null && destroyResponse.isFailed()) {
                String reason = Lang.get("services.jobrunner.so.rollback.snapshot.remove.failed", vm.getName(), snapshotId);
                alerter.error(reason);
                return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(true);
            }
            context.setTemporarySnapshotId(null);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    private VirtualMachine getProtectedVm(RunSiteRecoveryActionItemRequest request) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
                String vid = getProtectedVmVid(actionObject);
                return vid == null ? null : (T) InventoryUtils.get(gr, vid);
            }
        });
    }
}
