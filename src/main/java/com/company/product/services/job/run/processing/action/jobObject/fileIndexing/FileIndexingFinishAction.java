package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Waits, after the data copy, for the file system indexing that FileIndexingStartAction queued for
 * the job object, and reports how it ended. A failed indexing does not fail the backup: the step is
 * skipped with the reason. FileIndexingStartAction's cleanup removes the state afterwards.
 */
@Component(FileIndexingFinishAction.BEAN_NAME)
@Scope("prototype")
public class FileIndexingFinishAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FileIndexingFinishAction";

    private static final long POLL_SECONDS = 5;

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
}
