package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Waits, after the data copy, for the file system indexing that FileIndexingStartAction queued for
 * the job object, and reports how it ended; the collected index becomes the index of the recovery
 * point that the data copy made. A failed indexing does not fail the backup: the step is skipped
 * with the reason. FileIndexingStartAction's cleanup removes the state afterwards.
 */
@Component(FileIndexingFinishAction.BEAN_NAME)
@Scope("prototype")
public class FileIndexingFinishAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FileIndexingFinishAction";

    private static final long POLL_SECONDS = 5;

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private SavepointService savepointService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        FileIndexingState state = request.getContext().getActionState(FileIndexingState.class);
        if (state == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            if (state.getTaskRunning() != null) {
                while (true) {
                    if (isStopped()) {
                        return RunJobObjectActionResponse.stopped();
                    }
                    try {
                        state.getTaskRunning().getFuture().get(POLL_SECONDS, TimeUnit.SECONDS);
                        break;
                    } catch (TimeoutException e) {
                        // still indexing
                    }
                }
            }
            if (state.isFailed()) {
                return RunJobObjectActionResponse.skipped(Lang.get("services.job.indexing.error.failed"));
            }
            keepIndex(request, state);
            return RunJobObjectActionResponse.succeeded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RunJobObjectActionResponse.stopped();
        } catch (Throwable t) {
            alerter.error(t);
            state.setFailedState();
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    /**
     * The collected index becomes the index of the recovery point that the data copy made: the latest one of the job object's
     * backup.
     */
    private void keepIndex(RunJobObjectActionRequest request, FileIndexingState state) throws Exception {
        SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
        Savepoint savepoint = sourceObject.getTargetVid() == null ? null : savepointService.getLatestSavepoint(sourceObject.getTargetVid());
        if (savepoint != null) {
            List<File> files = state.getFileIndexingVolumeIndexList().stream().map(FileIndexingVolumeIndex::getCsvFile).collect(Collectors.toList());
            fileIndexingService.keepIndex(savepoint, request.getContext().getJob(), state.getSourceVm().getName(), files);
        }
    }
}
