package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class RecoveryTapeBackupToRepositoryJobService extends AbstractRecoveryTapeBackupJobService {

    /**
     * Works out which savepoints to bring back from tape into the repository, leaving out those
     * the target already holds.
     */
    public RunJobObjectActionResponse calcRecoverySavepoints(RunJobObjectActionRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        BackupObject sourceBo = InventoryUtils.get(gr, sourceObject.getSourceVid());
        BackupObject targetBo = sourceObject.getTargetVid() != null ? InventoryUtils.get(gr, sourceObject.getTargetVid()) : null;
        Savepoint selectedSp = sourceObject.getSavepointVid() != null ? InventoryUtils.get(gr, sourceObject.getSavepointVid()) : sourceBo.getLastSavepoint();
        // The requested savepoint was purged: the latest one of the source is used instead, with a
        // warning.
        if (selectedSp == null && sourceObject.getSavepointVid() != null) {
            selectedSp = sourceBo.getLastSavepoint();
            alerter.l7warn("services.job.savepoint.purged.using.latest", sourceObject.getSourceVid(), sourceObject.getSavepointVid());
        }
        if (selectedSp == null) {
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
        }

        List<Savepoint> sourceSavepointChain = new ArrayList<>();

        // A full savepoint is restored alone; an incremental one expands to its
        // full-plus-incrementals chain; any other type fails the action.
        if (selectedSp.getType() == Savepoint.TYPE.FULL) {
            sourceSavepointChain.add(selectedSp);
        } else if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
            sourceSavepointChain = tapeBackupService.getChainFullIncSavepoints(selectedSp);
        } else {
            alerter.l7error(Options.prefixedBy(selectedSp), "services.tape.job.last.sp.not.found", selectedSp.toShortString());
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
        }

        List<Savepoint> spForRecovery = null;
        // Without a target backup object the whole chain is recovered.
        if (targetBo == null) {
            spForRecovery = new ArrayList<>(sourceSavepointChain);
        } else {
            List<Savepoint> finalSourceSavepointChain = sourceSavepointChain;
            // Runs in a read transaction. A savepoint counts as present when a target savepoint
            // has the same creation time to the millisecond. Example: chain full at T1 and
            // incremental at T2, target holding T1, gives only the T2 incremental.
            spForRecovery = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    BackupObject localTargetItem = gr.reattach(targetBo);
                    List<Savepoint> targetSpList = localTargetItem.getSavepoints();
                    List<Savepoint> spToAdd = new ArrayList<>(1);
                    for (Savepoint sp : finalSourceSavepointChain) {
                        boolean exists = targetSpList.stream().anyMatch(spTarget -> spTarget.getCreated().getMillis() == sp.getCreated().getMillis());
                        if (!exists) {
                            spToAdd.add(sp);
                        }
                    }
                    return (T) spToAdd;
                }
            });
        }

        if (!spForRecovery.isEmpty()) {
            // The list is not empty here, so its first element is logged as the chain root.
            Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);
            alerter.l7info("services.tape.job.savepoints.recovery.calc", spForRecovery.size(),
                    selectedSp.toShortString(), rootParentSp.toShortString(),
                    spForRecovery.stream()
                            .map(Savepoint::toShortString).collect(Collectors.joining(",")));
        } else {
            alerter.l7info("services.tape.job.no.recovery.points");
        }

        // A non-null response ends the action before any recovery state is stored.
        final RunJobObjectActionResponse partChainResponse = checkTapePartChains(spForRecovery);
        if (partChainResponse != null) {
            return partChainResponse;
        }

        // The list, possibly empty, is kept for the later tape actions of this object.
        RecoveryBackupFromTapeJobObjectState runJobObjectState = new RecoveryBackupFromTapeJobObjectState(spForRecovery);
        request.getContext().addActionState(runJobObjectState);

        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    protected void beforeTapeResourceWait(RunJobObjectActionRequest request) {
        // A present load result means a transporter load is held; it is released before waiting
        // for the busy tape.
        if (getTapeState(request).getLoadResult() != null) {
            alerter.l7info("services.tape.job.transporter.load.released.tape.busy");
            removeTransporterLoad(request);
        }
    }

}
