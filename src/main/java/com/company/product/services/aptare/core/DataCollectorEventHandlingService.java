package com.company.product.services.aptare.core;

import com.company.product.services.aptare.core.log.JobExecutionStepLogService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Feeds the job step log that external data collectors (IT analytics) read. While the master
 * tenant is enabled, every {@value #UPDATE_RATE_IN_MINUTES} minutes the running and waiting steps
 * of every enabled tenant get their rows written or brought up to date, and once a day rows older
 * than {@value #KEEP_DAYS} days are removed. When a job run ends, the rows of all its steps get
 * their final state at once.
 */
@Service
public class DataCollectorEventHandlingService implements TenantLifecycleAware {

    static final int UPDATE_RATE_IN_MINUTES = 5;

    static final int KEEP_DAYS = 30;

    private static final String UPDATE_SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D00A1";

    private static final String CLEANUP_SCHEDULE_UUID = "8A9E9EF1A1C04B7E9D3F5C2B6E7D00A2";

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private JobExecutionStepLogService jobExecutionStepLogService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        String updateName = Lang.get("services.aptare.task.step.log.update");
        taskExecutorService.queueUnique(updateName, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(UPDATE_SCHEDULE_UUID, updateName, ScheduleConstants.EveryType.MINUTE,
                        UPDATE_RATE_IN_MINUTES, null).beSilent(),
                (TaskClosure) factory -> forEachEnabledTenant(this::logRunningSteps));

        String cleanupName = Lang.get("services.aptare.task.step.log.cleanup");
        taskExecutorService.queueUnique(cleanupName, BasicAccountInfo.createMasterSystem(),
                Schedule.createPeriodical(CLEANUP_SCHEDULE_UUID, cleanupName, ScheduleConstants.EveryType.DAY, 1, null).beSilent(),
                (TaskClosure) factory -> forEachEnabledTenant(
                        () -> jobExecutionStepLogService.removeOlderThan(new DateTime().minusDays(KEEP_DAYS))));
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            taskExecutorService.removeTask(UPDATE_SCHEDULE_UUID);
            taskExecutorService.removeTask(CLEANUP_SCHEDULE_UUID);
        }
    }

    @EventListener
    private void onJobExecutionSucceeded(JobExecutionSucceededEvent event) {
        logStepsOf(event.getJobExecutionId());
    }

    @EventListener
    private void onJobExecutionFailed(JobExecutionFailedEvent event) {
        logStepsOf(event.getJobExecutionId());
    }

    @EventListener
    private void onJobExecutionStopped(JobExecutionStoppedEvent event) {
        logStepsOf(event.getJobExecutionId());
    }

    private interface TenantWork {
        void run() throws Exception;
    }

    private void forEachEnabledTenant(TenantWork work) {
        for (String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            if (!MultitenancyInfoService.isEnabled(tid)) {
                continue;
            }
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    work.run();
                }
            }.runAsSystemNoException(tid);
        }
    }

    private void logRunningSteps() throws Exception {
        List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "state",
                CollectionUtils.arl(JobExecutionStep.STATE.RUNNING, JobExecutionStep.STATE.WAITING));
        for (JobExecutionStep step : steps) {
            log(step.getId());
        }
    }

    /**
     * Runs in the tenant of the job run, where its events are raised.
     */
    private void logStepsOf(Long jobExecutionId) {
        if (jobExecutionId == null) {
            return;
        }
        try {
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            if (jobExecution == null) {
                return;
            }
            for (JobExecutionStep step : gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", jobExecution)) {
                log(step.getId());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void log(Long stepId) {
        try {
            jobExecutionStepLogService.createOrUpdate(stepId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
