package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.snapshot.SnapshotService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data of a replica is copied back onto the failback target VM, takes a protective
 * snapshot of that VM. The cleanup reverts the VM to the snapshot when the job object failed, and
 * removes the snapshot in every case.
 */
@Component(FailbackCreateSnapshotFromSourceVm.BEAN_NAME)
@Scope("prototype")
public class FailbackCreateSnapshotFromSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FailbackCreateSnapshotFromSourceVm";

    @Autowired
    protected SnapshotService snapshotService;

    /**
     * Skipped when the failback has no existing target VM, as when it creates a new one.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            VirtualMachine vm = getTargetVm(context.getSourceObject());
            if (vm == null) {
                return RunJobObjectActionResponse.skipped();
            }
            DoVmSnapshotActionResponse response = snapshotService.createSnapshot(vm);
            if (response == null || response.isFailed()) {
                String reason = Lang.get("services.jobrunner.so.rollback.snapshot.create.failed", vm.getName());
                alerter.error(reason);
                return RunJobObjectActionResponse.failed(reason).setCanRetry(false);
            }
            context.setTemporarySnapshotId(response.getSnapshotId());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Reverts the target VM to the protective snapshot when the job object failed, then removes
     * the snapshot. Skipped when no snapshot was taken.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        String snapshotId = context.getTemporarySnapshotId();
        if (snapshotId == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            VirtualMachine vm = getTargetVm(context.getSourceObject());
            if (vm == null) {
                context.setTemporarySnapshotId(null);
                return RunJobObjectActionResponse.skipped();
            }
            if (!context.isSuccess()) {
                DoVmSnapshotActionResponse revertResponse = snapshotService.revertToSnapshot(vm, snapshotId);
                if (revertResponse == null || revertResponse.isFailed()) {
                    String reason = Lang.get("services.jobrunner.so.rollback.snapshot.revert.failed", vm.getName(), snapshotId);
                    alerter.error(reason);
                    return RunJobObjectActionResponse.failed(reason).setCanRetry(true);
                }
            }
            DoVmSnapshotActionResponse destroyResponse = snapshotService.destroySnapshot(vm, snapshotId);
            if (destroyResponse != null && destroyResponse.isFailed()) {
                String reason = Lang.get("services.jobrunner.so.rollback.snapshot.remove.failed", vm.getName(), snapshotId);
                alerter.error(reason);
                return RunJobObjectActionResponse.failed(reason).setCanRetry(true);
            }
            context.setTemporarySnapshotId(null);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    private VirtualMachine getTargetVm(SourceObject sourceObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject localSourceObject = gr.reattach(sourceObject);
                String targetVid = localSourceObject.getTargetVid();
                return targetVid == null ? null : (T) InventoryUtils.get(gr, targetVid);
            }
        });
    }
}
