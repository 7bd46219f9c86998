package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.RecoveredVmNotAccountedAlarm;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Tells the user when a recovery created its VM but the VM could not be added to the inventory,
 * so the job object ends as skipped rather than succeeded.
 */
@Service
public class RecoveredVmInventorySkipNotifier {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public void notifyRecoveredVmNotAccounted(SourceObject jobObject, String vmName) {
        try {
            Job job = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    JobObject localJobObject = gr.reattach((JobObject) jobObject);
                    return (T) localJobObject.getJob();
                }
            });
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new RecoveredVmNotAccountedAlarm(job, jobObject.getSourceVid(), vmName));
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
