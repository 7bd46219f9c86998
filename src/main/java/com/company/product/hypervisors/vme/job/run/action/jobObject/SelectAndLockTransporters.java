/*
 * Selects and locks transporters for VME backup and VM recovery jobs, and hands the choice to the
 * injected VME transporter selection service through getService. Both the start and the finish of
 * the action report the wait-for-transporter logical step, and every run counts with a fixed
 * weight of 3. To check whether a locked source transporter is stale, it asks the service again
 * for the source host's transporter and compares ids. On a change it logs an informational
 * re-selection notice naming both transporters. Any error inside that check is logged and treated
 * as not stale.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject;

import com.company.product.hypervisors.vme.job.run.action.transporter.VmeTransporterSelectionService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    public static final String BEAN_NAME = "VmeSelectAndLockTransporters";

    @Autowired
    protected VmeTransporterSelectionService vmeTransporterSelectionService;

    /**
     * Only these two job types are reported as supported; the set is static, so it is built once
     * and shared by every prototype instance.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.RECOVERY_VMS);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        return vmeTransporterSelectionService;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // This weight is constant and ignores the context passed in.
        return 3;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // The same step is returned for every run counter and job type.
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    /**
     * Re-selects the source host transporter and reports whether the locked one is now
     * different (see {@link #sourceTransporterChanged}). Fails soft, never aborts the run.
     */
    @Override
    protected boolean isSourceTransporterStale(JobObjectRunContext jobObjectRunContext, Long sourceTransporterId) {
        try {
            TransporterHost currentTransporter = vmeTransporterSelectionService
                    .getSourceHostTransporter(jobObjectRunContext.getSourceObject());
            // A null selection gives a null id, which counts as unchanged, so the notice below is
            // only reached with a non-null current transporter.
            Long currentId = (currentTransporter == null ? null : currentTransporter.getId());
            if (!sourceTransporterChanged(sourceTransporterId, currentId)) {
                return false;
            }
            // notice message - re-selection was detected
            TransporterHost lockedTransporter = gr.get(TransporterHost.class, sourceTransporterId);
            alerter.l7info("vme.services.jobrunner.transporter.reselect",
                    currentTransporter.getName(), (lockedTransporter == null ? sourceTransporterId : lockedTransporter.getName()));
            return true;
        } catch (Throwable t) {
            // this must not fail the job
            alerter.error(t);
            return false;
        }
    }

    /**
     * Whether the currently selected source transporter differs from the one the run is locked to.
     * An absent current selection ({@code null}) is never treated as staleness.
     */
    static boolean sourceTransporterChanged(Long lockedSourceTransporterId, Long currentSourceTransporterId) {
        // Locked 5 and current 7 gives true, and locked 5 with current 5 gives false. Locked 5
        // with current null gives false. Locked null with current 7 gives true, because
        // equals(null) is false.
        return currentSourceTransporterId != null && !currentSourceTransporterId.equals(lockedSourceTransporterId);
    }

}
