/*
 * Removes job execution records older than a retention period set in days, tenant by tenant. run
 * takes a non-blocking lock, walks the enabled local tenants and, for each one, computes a cutoff
 * as that tenant's system user and hands it to removeOlderThan. That method reads the ids older
 * than the cutoff in one read call. It then deletes each execution, together with its steps, site
 * recovery action executions and process execution steps, in its own write call. The ids handled
 * are announced in one removal event, even when a later deletion fails.
 */
package com.company.product.services.job.jobExecution.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionDao;
import com.company.product.services.job.jobExecution.JobProcessExecutionStepService;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class KillExpiredJobExecutionsOperation {
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private JobExecutionDao jobExecutionDao;

	@Autowired
	private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private JobProcessExecutionStepService jobProcessExecutionStepService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Keeps overlapping calls to run on this instance from cleaning up at the same time; tryLock
     * returns at once instead of waiting.
     */
    private final Lock JOB_HISTORY_CLEANUP_LOCK = new ReentrantLock();

    public void run() {
        if (!JOB_HISTORY_CLEANUP_LOCK.tryLock()) {
            // skip the run if previous instance is still running
            return;
        }
        try {
            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
            for (String tid : tenants.keySet()) {
                // Each tenant from the enabled list is checked again through the static isEnabled
                // before its cleanup.
                if (MultitenancyInfoService.isEnabled(tid)) {
                    killExpiredJobExecutionsFor(tid);
                }
            }
        } finally {
            // Releasing in finally keeps the lock from staying held when a tenant's cleanup
            // throws.
            JOB_HISTORY_CLEANUP_LOCK.unlock();
        }
    }

    private void killExpiredJobExecutionsFor(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The setting holds a whole number of days; with 30, the cutoff is the current
                // time minus 30 days. A non-numeric value makes parseInt throw before anything is
                // removed.
                String daysStr = settingsService.getValue("system.job.executions.store.days");
                int ttlDays = Integer.parseInt(daysStr);
                DateTime killAllBefore = new DateTime().minusDays(ttlDays);
                alerter.l7info("services.job.execution.killing.starts", killAllBefore);

                // shall be caught on runSystemNoException occurance
                removeOlderThan(killAllBefore);

                return null;
            }
        }.runAsSystemNoException(tid);
    }

    public void removeOlderThan(DateTime killAllBefore) throws JobExecutionServiceException {
        // The one-element array lets the read lambda hand back the list, since a lambda can only
        // capture effectively final locals.
        final List<Long>[] toDeleteList = new List[1];
        // ids processed so far, including those whose records were already gone
        List<Long> actuallyDeletedList = new ArrayList<>();
        try {
            gr.read(() -> {
                toDeleteList[0] = jobExecutionDao.getOlderThan(killAllBefore);
            });

            try {
                final int total = toDeleteList[0].size();
                // Each id is deleted in a separate write call rather than all in one.
                for (int i = 0; i < total; i++) {
                    final Long id = toDeleteList[0].get(i);
                    final int finalI = i;
                    gr.write(() -> {
                        JobExecution je = gr.get(JobExecution.class, id);
                        if (je != null) {
                            // finalI is zero-based, so the first of 5 executions logs as 0 of 5.
                            alerter.l7info("services.job.execution.removing.execution",
                                    finalI, total, je.getName(), je.getAdded());
                            // Dependent steps and action executions are removed before the
                            // execution itself is removed by gr.remove.
                            jobExecutionStepService.removeByJobExecution(je);
                            siteRecoveryActionExecutionService.removeByJobExecution(je);
                            jobProcessExecutionStepService.removeByJobExecution(Collections.singletonList(id));
                            gr.remove(je);
                        }
                        // Ids whose record was already gone, where get returned null, are still
                        // recorded, so they appear in the removal event.
                        actuallyDeletedList.add(id);
                    });
                }
            } finally {
                // Runs even when a deletion throws, so ids handled before the failure are still
                // reported; no event is raised when nothing was handled.
                if (!actuallyDeletedList.isEmpty()) {
                    alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionsRemovedEvent(actuallyDeletedList));
                }
            }
        } catch (Throwable t) {
            // Any failure, including one from the read, is wrapped so callers see only
            // JobExecutionServiceException.
            throw new JobExecutionServiceException(t);
        }
    }
}
