/*
 * Finishes the VM-recovery step of a data-copy job. When the plugin's last job state counts as a
 * finished recovery, it records a target vid on the source object and returns the matching
 * inventory VM. Subclasses decide which states count as finished through
 * isVmRecoveryFinishedJobStateInfo. It also stops a job with error 31 when the recovery point the
 * user picked had to be replaced by the latest one. Every alarm from here uses the VM-recovery
 * activity description and the job-execution alert source.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError31;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRecoveryVmService {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected LockService lockService;
    @Autowired
    protected VolatileObjectService volatileObjectService;
    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected SavepointService savepointService;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    /**
     * Returns null when there is no last plugin state, when the subclass does not treat that state
     * as a finished recovery, or when the run was stopped. In these cases null means there is
     * nothing to analyze, not an error. Any failure in the reattach, the save or the lookup,
     * including a failed cast, is wrapped in JobRunnerException.
     */
    public VirtualMachine analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo sourceInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

        if (lastJobState == null || !isVmRecoveryFinishedJobStateInfo(lastJobState) || wasStopped) {
            return null;
        }

        try {
            sourceObject = gr.reattach(sourceObject);
            // sourceObject is reassigned on the line above, so the lambda needs this separate
            // effectively final copy.
            SourceObject finalSourceObject = sourceObject;
            // The value stored as target vid is the source object's own source vid, and the VM
            // returned below is looked up by that same vid.
            String targetVid = sourceObject.getSourceVid();

            gr.write(() -> {
                // The object is reattached again inside the write callback before the change is
                // applied and saved.
                SourceObject so = gr.reattach(finalSourceObject);
                so.setTargetVid(targetVid);
                so.applyEditChanges();
                gr.save(so);
            });

            // This assumes the inventory object for the vid is a VirtualMachine; otherwise the
            // ClassCastException is wrapped by the catch below.
            return (VirtualMachine) InventoryUtils.getExisting(gr, targetVid);
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    protected abstract boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobStateInfo);

    protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
        return eventRenderingService.describe(EventConstants.ACTIVITY.RECOVER_VM, hvType);
    }

    /**
     * The bound requires an event that is both a BasicEvent and JobAware, as EventError31 is
     * passed in below.
     */
    protected <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Raises job-fail alarm and throws a controlled job error when user requested a specific
     * recovery point, but resolver had to switch to latest-available fallback.
     */
    protected void failIfSelectedRecoveryPointUnavailable(Job job,
                                                          Identifiable sourceItem,
                                                          String savePointVid,
                                                          SavepointSelectionResponse spSelectionResult)
            throws JobActionException {
        // Nothing happens when the selected savepoint was actually used; only a forced fallback to
        // the latest savepoint fails the job.
        if (!spSelectionResult.isLatestSavepointForced()) {
            return;
        }
        // The alarm is raised before the throw, so the event is recorded even though the exception
        // aborts the action.
        raiseSelectedRecoveryPointAbsentAlarm(job, sourceItem, resolveSavepointName(savePointVid));
        throw new JobActionException(
                Lang.get("services.jobrunner.jo.action.failover.recovery.point.not.found"),
                false
        );
    }

    /**
     * Builds and raises concrete job error 31 for absent selected recovery point.
     */
    protected void raiseSelectedRecoveryPointAbsentAlarm(Job job,
                                                         Identifiable sourceItem,
                                                         String recoveryPointName) {
        alarm(new EventError31(job, sourceItem, recoveryPointName, describe(job.getHvType())));
    }

    /**
     * Resolves a display name on a best-effort basis. For example, a vid that fromVid cannot parse
     * (null), an id with no stored Savepoint, or any thrown error all fall back to the raw vid. A
     * naming problem therefore never replaces the recovery-point error being reported.
     */
    private String resolveSavepointName(String savePointVid) {
        try {
            Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
            if (spInfo == null) {
                return savePointVid;
            }
            Savepoint sp = gr.get(Savepoint.class, spInfo.getTwo());
            return (sp != null) ? sp.getName() : savePointVid;
        } catch (Throwable t) {
            return savePointVid;
        }
    }
}
