package com.company.product.services.autoupdate.execution;

import com.company.product.services.autoupdate.execution.exception.AutoUpdateExecutionServiceException;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.annotations.N;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records the runs of the product update.
 */
@Service
public class AutoUpdateExecutionService {

    @Autowired
    private GenericResolver gr;

    /**
     * Records a new run, not started yet.
     */
    public AutoUpdateExecution createExecution() {
        return gr.save(new AutoUpdateExecution()
                .setState(AutoUpdateExecution.STATE.CREATED)
                .setCreated(DatetimeUtils.getCurrentDatetime()));
    }

    public AutoUpdateExecution startExecution(AutoUpdateExecution execution) {
        AutoUpdateExecution local = gr.reattach(execution);
        return gr.save(local.setState(AutoUpdateExecution.STATE.RUNNING).setStarted(DatetimeUtils.getCurrentDatetime()));
    }

    /**
     * Ends a run now. A run that never started counts as started when it ends.
     *
     * @param updateTransporterStarted  when the update of the remote transporters started, null when it did not start
     * @param updatedCount  the remote transporters updated, null to keep the count recorded
     * @param totalCount    the remote transporters to update, null to keep the count recorded
     */
    public AutoUpdateExecution finishExecution(AutoUpdateExecution execution, AutoUpdateExecution.STATE state, @N DateTime updateTransporterStarted,
                                               @N String failureReason, @N Integer updatedCount, @N Integer totalCount) {
        AutoUpdateExecution local = gr.reattach(execution);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        local.setState(state).setFinished(end).setFailureReason(failureReason);
        if (updateTransporterStarted != null) {
            local.setUpdateTransporterStarted(updateTransporterStarted);
        }
        if (local.getStarted() == null) {
            local.setStarted(end);
        }
        if (updatedCount != null) {
            local.setTransporterUpdatedCount(updatedCount);
        }
        if (totalCount != null) {
            local.setTransporterTotal(totalCount);
        }
        return gr.save(local);
    }

    /**
     * The newest run, null when there is none.
     */
    public AutoUpdateExecution getLastExecution() {
        return gr.getSingleByAttribute(AutoUpdateExecution.class, Restriction.desc("id").max(1));
    }

    /**
     * The newest succeeded runs, newest first, at most maxCount.
     */
    public List<AutoUpdateExecution> getSucceededExecutions(int maxCount) throws AutoUpdateExecutionServiceException {
        try {
            return gr.getMultipleByAttribute(AutoUpdateExecution.class, Restriction.desc("id").max(maxCount), "state", AutoUpdateExecution.STATE.SUCCEEDED);
        } catch (Throwable t) {
            throw new AutoUpdateExecutionServiceException(t);
        }
    }
}
