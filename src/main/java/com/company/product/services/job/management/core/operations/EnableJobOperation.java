/*
 * Enables or disables a job. The work on the job runs inside one GenericResolver write callback:
 * reattach the job, check its license and schedules when enabling, stop its runs when disabling,
 * update the enabled fields, reset schedules and save. After the write returns, alarms are
 * toggled, an enabled or disabled event is raised and a log line is written, in that order.
 * Failures are rethrown as JobServiceException, except errors from alarm toggling, which are only
 * reported to the alerter.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.events.JobDisabledEvent;
import com.company.product.services.job.management.core.events.JobEnabledEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EnableJobOperation  {

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private EventService eventService;

    /**
     * Public entry point; it only delegates.
     */
    public void run(final Job job, final boolean doEnable, final Job.DISABLE_REASON reason) throws JobServiceException {
        setEnabledStateNoScheduling(job, doEnable, reason);
    }

    private void setEnabledStateNoScheduling(final Job job, final boolean doEnable, final Job.DISABLE_REASON reason)
            throws JobServiceException{

        try {
            // Everything that reads or changes the job stays inside the write callback; the alarm,
            // event and log steps run only if write returns normally.
            gr.write( () -> {

                // Changes go to the reattached instance, while the steps after the write use the
                // caller's job object.
                final Job localJob = gr.reattach(job);

                // An unlicensed job cannot be enabled, but it can always be disabled.
                if(doEnable && ! localJob.getLicensed()) {
                    throw new JobServiceException(Lang.get("services.job.cannot.enable"));
                }

                if(doEnable){
                    // Runs before any state is changed, so if it throws, the setters and save
                    // below are not reached.
                    ScheduleActivationValidator.assertSchedulesCanBePlanned(localJob.getJobSchedules());
                }

                if(!doEnable) {
                    // Disabling stops all running work for the job, passing the mapped stop reason
                    // and a message key built from the disable reason.
                    jobExecutionService.stopJob(
                            localJob, JobRunTask.STOP_TYPE.ALL, null,
                            toStopJobReason(reason),
                            Lang.toKey("services.job.disable.reason", reason)
                    );
                }

                // enabledSince is cleared on disable, and the reason is stored even when enabling.
                localJob
                        .setEnabled( doEnable )
                        .setEnabledSince( ( doEnable ? DatetimeUtils.getCurrentDatetime() : null ) )
                        .setDisableReason( reason )
                        .resetSchedules();

                gr.save( localJob );

            });

            toggleAlarms(job, doEnable);
            createEvent( job, doEnable, reason );
            logInfo( job, doEnable, reason );

        } catch ( Throwable t ) {
            throw new JobServiceException(t);
        }

    }

    private void toggleAlarms(Job job, boolean doEnable) {
        try{
            // The flag passed is true when disabling. Errors are only reported, so an alarm
            // problem does not fail an enable or disable that has already been saved.
            eventService.toggleJobAlarms( !doEnable, job.getId() );
        } catch(Throwable t ) {
            alerter.error( t );
        }
    }

    private void createEvent(Job job, boolean doEnable, Job.DISABLE_REASON reason){
        JobTypeDescriptor descriptor = eventRenderingService.describe(
                JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()),
                job.getHvType(), null
        );
        if (doEnable) {
            alerter.eventInfo( EventConstants.SOURCE.JOB, new JobEnabledEvent(job, descriptor, reason ) );
        } else {
            alerter.eventInfo( EventConstants.SOURCE.JOB, new JobDisabledEvent(job, descriptor, reason ) );
        }
    }

    private void logInfo(Job job, boolean doEnable, Job.DISABLE_REASON reason) {
        alerter.l7info( Options.prefixedBy(job),
                doEnable ? "services.job.state.enabled" : "services.job.state.disabled",
                String.valueOf( reason ) );
    }

    /**
     * The switch expression covers every reason without a default; a null reason throws
     * NullPointerException, which fails a disable.
     */
    private JobRunTask.STOP_REASON toStopJobReason(Job.DISABLE_REASON originalReason){
        JobRunTask.STOP_REASON reason = switch(originalReason) {
            case USER -> JobRunTask.STOP_REASON.MANUAL;
            case AUTO, NONE, TENANT_ENABLE -> JobRunTask.STOP_REASON.AUTO;
            case TENANT_DISABLE -> JobRunTask.STOP_REASON.TENANT_DISABLE;
        };
        return reason;
    }

}
