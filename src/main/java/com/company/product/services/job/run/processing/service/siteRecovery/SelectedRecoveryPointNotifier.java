/*
 * Raises a warning alarm when a job's source object asked for a specific savepoint that cannot be
 * used, at most once per source vid in each job run. Both public entry points go through
 * notifySubstitution. One first checks whether the requested savepoint is missing or inaccessible;
 * the other alarms whenever a savepoint was requested. The dedup set lives as a NotifiedObjects
 * action state on the JobRunContext, and a claim is released again if building or sending the
 * alarm throws. Every Throwable is caught and handed to the alerter, and failures of that
 * reporting are swallowed too, so callers never receive an exception.
 */
package com.company.product.services.job.run.processing.service.siteRecovery;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SelectedRecoveryPointNotifier {
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private SavepointService savepointService;

    public void notifyIfSelectedRecoveryPointUnavailable(JobRunContext jobRunContext, SourceObject sourceObject) {
        notifySubstitution(jobRunContext, sourceObject, false);
    }

    public void notifyConfirmedSelectedRecoveryPointMissing(JobRunContext jobRunContext, SourceObject sourceObject) {
        notifySubstitution(jobRunContext, sourceObject, true);
    }

    /**
     * With unavailable true the accessibility check is skipped, and the caller's word that the
     * savepoint is missing is taken as given. No alarm is raised when no savepoint vid was
     * requested or when the source object no longer resolves.
     */
    private void notifySubstitution(JobRunContext jobRunContext, SourceObject sourceObject, boolean unavailable) {
        try {
            SourceObject peer = gr.reattach(sourceObject);
            String requested = peer.getSavepointVid();
            if (requested == null) {
                return;
            }
            Savepoint selectedSavepoint = InventoryUtils.get(gr, requested);
            // Example: with unavailable false, a found and accessible savepoint returns here,
            // while a savepoint that is not found or is not accessible goes on to the alarm.
            if (!unavailable && selectedSavepoint != null && selectedSavepoint.isAccessible()) {
                return;
            }
            String sourceVid = peer.getSourceVid();
            Identifiable sourceObjectItem = InventoryUtils.get(gr, sourceVid);
            if (sourceObjectItem == null) {
                return;
            }
            // claim returns false when this sourceVid is already in the run's set, so a second
            // call for the same object in the same run does nothing.
            if (!claimNotification(jobRunContext, sourceVid)) {
                return;
            }

            // notified turns true only after alarmWarning returns. If the alarm constructor or the
            // alerter throws, the finally block frees the claim so a later call may alarm again,
            // and the exception then reaches the outer catch.
            boolean notified = false;
            try {
                Job job = jobRunContext.getJob();
                SelectedSavepointAbsentAlarm alarm = new SelectedSavepointAbsentAlarm(job, resolveSelectedName(selectedSavepoint, requested),
                    resolveLatestSavepointName(sourceVid), sourceObjectItem, false, describe(job, sourceObjectItem));
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, alarm);
                notified = true;
            } finally {
                if (!notified) {
                    releaseNotification(jobRunContext, sourceVid);
                }
            }
        } catch (Throwable t) {
            reportSilently(t);
        }
    }

    private void reportSilently(Throwable t) {
        try {
            alerter.error(t);
        } catch (Throwable ignored) {
            // failures while reporting are swallowed so the job flow goes on
        }
    }

    /**
     * Falls back to the raw requested vid when the savepoint was not found or has no name.
     */
    private String resolveSelectedName(Savepoint selectedSavepoint, String selectedRequest) {
        return selectedSavepoint != null && selectedSavepoint.getName() != null ? selectedSavepoint.getName() : selectedRequest;
    }

    /**
     * Any failure or a missing latest savepoint or name yields the localized common.na text
     * instead.
     */
    private String resolveLatestSavepointName(String sourceObjectVid) {
        try {
            Savepoint latestSavepoint = savepointService.getLatestSavepoint(sourceObjectVid);
            if (latestSavepoint != null && latestSavepoint.getName() != null) {
                return latestSavepoint.getName();
            }
        } catch (Throwable ignored) {
            // falls back to the placeholder name below
        }
        return Lang.get("common.na");
    }

    /**
     * Takes the hypervisor type from the source object when it is a VirtualMachine and from the
     * job otherwise; the descriptor is always for the REPLICATION activity.
     */
    private JobTypeDescriptor describe(Job job, Identifiable sourceObjectItem) {
        CommonConstants.HvType hvType = sourceObjectItem instanceof VirtualMachine
            ? ((VirtualMachine) sourceObjectItem).getHvType() : job.getHvType();
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, hvType);
    }

    private boolean claimNotification(JobRunContext jobRunContext, String sourceObjectVid) {
        return resolveNotifiedObjects(jobRunContext).claim(sourceObjectVid);
    }

    private void releaseNotification(JobRunContext jobRunContext, String sourceObjectVid) {
        resolveNotifiedObjects(jobRunContext).release(sourceObjectVid);
    }

    /**
     * Lookup and creation happen under the context's monitor, so concurrent first calls share one
     * NotifiedObjects instead of each adding their own.
     */
    private NotifiedObjects resolveNotifiedObjects(JobRunContext jobRunContext) {
        synchronized (jobRunContext) {
            NotifiedObjects objects = jobRunContext.getActionState(NotifiedObjects.class);
            if (objects == null) {
                objects = new NotifiedObjects();
                jobRunContext.addActionState(objects);
            }
            return objects;
        }
    }

    /**
     * The key set is backed by a ConcurrentHashMap, so claim and release from different threads
     * are atomic; add returning false marks a duplicate claim.
     */
    static final class NotifiedObjects {
        private final Set<String> sourceVids = ConcurrentHashMap.newKeySet();

        boolean claim(String sourceVid) {
            return sourceVids.add(sourceVid);
        }

        void release(String sourceVid) {
            sourceVids.remove(sourceVid);
        }
    }
}
