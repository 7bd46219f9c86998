/*
 * Restores a virtual machine from backup savepoints held on tape cartridges. It runs one plugin
 * data copy per savepoint and then registers the recovered VM in inventory. run builds the
 * savepoint list on its first entry, splits the progress scale into equal slices and hands each
 * savepoint to runBySavepoint. runBySavepoint locks job resources, builds the plugin request in
 * preparePluginCall, copies the data and closes the cartridge read activity; when a savepoint is
 * flagged incomplete it selects the next cartridge and calls itself again. The instance fields and
 * the parent context's next-savepoint flag carry state between passes, and postRun resets prepared
 * resources before deferring to the parent.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.TapeBackupRecoveryJobImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vme.constants.VmeTargetVmNameRules;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeGroup;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vme.job.run.action.listener.VmeJobPluginEventListener;
import com.company.product.hypervisors.vme.job.run.action.listener.VmeJobVolatileObjectListener;
import com.company.product.hypervisors.vme.plugin.VmePluginDtoHelperService;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ListZonesResponse;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError477;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorHpeVmname;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup, so the savepoint list
 * and counters below belong to one instance and are reused only when run is entered again on that
 * same instance.
 */
@Component("VmeRecoveryTapeBackupDataCopy")
@Scope("prototype")
@SuppressWarnings("Duplicates")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyVme {

    @Autowired
    private SavepointService savepointService;
    /**
     * Resolver passed to both the disk mapping and the network mapping when the plugin request is
     * built.
     */
    @Autowired
    @Qualifier("VmeRecoveryMappingResolver")
    private MappingResolver mappingResolver;
    @Autowired
    @Qualifier("VmeVirtualMachineService")
    private VirtualMachineService virtualMachineService;

    /**
     * Service that computes the savepoints, locks resources, switches cartridges and records
     * cartridge read activity for this action.
     */
    @Autowired
    private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;

    /**
     * Savepoints still to process, in processing order; OK and SKIPPED passes remove their entry,
     * so a later call of run on this instance continues with what remains.
     */
    protected List<Savepoint> savepoints = new ArrayList<>();
    /**
     * Number of savepoints the recovery state selected, fixed on the first call of run; it
     * excludes the extra copy of the last savepoint placed at the head of the list.
     */
    private int recoverySpCount = 0;
    /**
     * Passes that ended with OK or SKIPPED; it positions each pass's progress window and decides
     * which pass counts as the last.
     */
    private int recoveredSpCount = 0;
    /**
     * True when exactly one savepoint was selected; then no head copy is added, the single pass
     * gets the whole progress range and it counts as the last savepoint.
     */
    private boolean singleSavepoint = false;

    /**
     * run rejects any other job type through assertSupportedJob, and any other source object type
     * through assertSupportedSourceType.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.<Job.TYPE>set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.<HasTypeId>set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Runs the remaining savepoints in turn and folds their results into one response: the first
     * STOPPED or FAILED pass ends the run with that response, and any exception becomes a failed
     * response whose retry flag comes from canRetryPreparationFailure.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            // A null state marks the first entry; on later entries the list and counters left by
            // earlier passes are used as they are.
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

            if (recoveryState == null) {
                // The state is read again after this call because the code relies on
                // calcRecoverySavepoints having stored it; a failed calculation is returned before
                // that read.
                RunJobObjectActionResponse response =  recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
                if (response.isFail()) {
                    return response;
                }
                recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
                savepoints.addAll(recoveryState.getSavepointsForRecovery());
                recoverySpCount = savepoints.size();
                singleSavepoint = recoverySpCount == 1;
                if (savepoints.size() > 1) {
                    // With more than one savepoint the last one is also put at the front, so it is
                    // processed first and again at the end; A, B, C become C, A, B, C.
                    savepoints.add(0, savepoints.get(savepoints.size() - 1));
                }

                // Clears the next-savepoint flag before the first pass; runBySavepoint forwards
                // this flag to the plugin request.
                request.getParentContext().setNextSavepoint(false);
            }

            JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
            ProgressListener progressListener = jobObjectRunListener.getProgressListener();
            
            // Aggregates the caller's listener over the selected savepoint count; it is installed
            // on the request for every pass and finishes or skips the data copy step on a stop, a
            // failure or the end of the list.
            AggregatedJobObjectRunListener aggregatedJobObjectRunListener =
                    new AggregatedJobObjectRunListener(alerter, request.getJobObjectRunListener(), recoverySpCount);

            // This is the share of the progress scale for one loop pass, using integer division.
            // Three savepoints make four passes with the copied head, giving 10000 / 4 = 2500, or
            // 100 / 4 = 25. An empty list gives 0, so a
            // re-entry with nothing left never divides by a zero count.
            int spProgressSpan = savepoints.isEmpty()
                    ? 0
                    : (progressListener.isHighPrecision() ? 10000 : 100) / (singleSavepoint ? recoverySpCount : recoverySpCount + 1);

            // Iterator removal lets finished savepoints be dropped while the list is being walked.
            Iterator<Savepoint> iterator = savepoints.iterator();
            while (iterator.hasNext()) {

                // Checked before each pass, so a stop takes effect between savepoints and leaves
                // the unprocessed ones in the list.
                if (isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }

                Savepoint savepoint = iterator.next();
                // Reattached on each pass before its custom state is read, since that state
                // decides which progress messages are logged.
                jobObject = gr.reattach(jobObject);
                if (jobObject.getCustomState() == null) {
                    this.alerter.l7info(Options.prefixedBy(jobObject, savepoint),
                            "services.tape.job.action.run.sp.create.vm");
                }
                
                // Logs the savepoint position out of the selected count, such as 2 of 3 once one
                // pass has finished.
                if (singleSavepoint || jobObject.getCustomState() != null) {
                    this.alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp",
                            recoveredSpCount + 1, recoverySpCount);
                }

                // With three selected savepoints the passes run with recoveredSpCount 0, 1, 2 and
                // 3, so only the fourth pass, the repeated last savepoint, is flagged last; with a
                // single savepoint its one pass is.
                boolean lastSavepoint = singleSavepoint || this.recoveredSpCount == recoverySpCount;
                int progress = this.recoveredSpCount * spProgressSpan;
                // Narrows progress to this pass's slice; with two savepoints there are three
                // passes, the span is 10000 / 3 = 3333, and the second pass reports within 3333 to
                // 6666.
                ProgressListener spProgressListener = progressListener.withSpan(progress, (this.recoveredSpCount + 1) * spProgressSpan);
                aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
                // The request carries the aggregated listener into runBySavepoint, which reads it
                // back when it builds the plugin request.
                request.setJobObjectRunListener(aggregatedJobObjectRunListener);

                RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);

                switch (response.getResult()) {
                    case SKIPPED:
                    case OK:
                        // The flag is set only when this savepoint differs by id from the list's
                        // current last entry, checked before removal; with C, A, B, C the passes
                        // for A and B set it, while both C passes match the last entry and leave
                        // it unchanged.
                        if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
                            request.getParentContext().setNextSavepoint(true);
                        }
                        // Drops the finished savepoint so a later call resumes after it; a STOPPED
                        // or FAILED pass keeps its entry in the list.
                        iterator.remove();
                        try {
                            // The plugin call is closed only after the last pass, and an error
                            // while closing is logged without changing the pass result.
                            if (lastSavepoint) {
                                this.closeLastPluginCall(jobObject);
                            }
                        } catch (Throwable t) {
                            this.alerter.error(t);
                        }

                        // Continuing the two-savepoint example, after the second pass progress is
                        // 6666 and the log shows 66.66, since high-precision values are divided by
                        // 100.
                        recoveredSpCount++;
                        progress = recoveredSpCount * spProgressSpan;
                        jobObjectRunListener.reportProgress(progress);
                        this.alerter.l7info("services.jobrunner.jo.action.backup.done.sp",
                                savepoint.getUuid(), (float) progress / (progressListener.isHighPrecision() ? 100 : 1));
                        continue;

                    case STOPPED:
                    case FAILED:
                        // Completes the data copy step on the aggregated listener before passing
                        // the stopped or failed response up unchanged.
                        aggregatedJobObjectRunListener.finishDataCopy();
                        return response;

                    // Any other result throws here; the catch below turns it into a failed
                    // response.
                    default:
                        throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
                }

            }

            // With no pass completed, for instance when no savepoints were selected, the data copy
            // step is marked skipped rather than finished.
            if (recoveredSpCount == 0)
                aggregatedJobObjectRunListener.skipStepDataCopy();
            else
                aggregatedJobObjectRunListener.finishDataCopy();
            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(canRetryPreparationFailure(t));
        }
    }

    /**
     * Copies one savepoint from the recovery state's current cartridge and returns its response;
     * when the copy is flagged as an incomplete savepoint, it selects the next cartridge and calls
     * itself for the same savepoint, one recursion level per extra cartridge.
     */
    private RunJobObjectActionResponse runBySavepoint(final RunJobObjectActionRequest request, Savepoint savepoint, boolean lastSavepoint) {
        final JobRunContext jobRunContext;
        JobObjectRunContext jobObjectRunContext;
        TapeCartridgeExecutionOrderState tapeJobState;
        RecoveryBackupFromTapeJobObjectState recoveryState;

        try {
            // Any result other than OK from resource selection is returned as the pass result
            // before any cartridge activity starts.
            RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.selectAndLockJobResources(request, savepoint);
            if (!response.isOk()) {
                return response;
            }

            jobRunContext = request.getParentContext();
            jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
            recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            final SelectAndLockTransportersResponse detectionResponse =
                   jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);

            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            // A disk count of one is always sent to the plugin for this recovery.
            final int disksToProcess = 1;
            // The bandwidth state may be absent, in which case the plugin gets a null limit.
            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            final TapeCartridge sourceCartridge = gr.reattach(recoveryState.getCurrentCartridge());

            // Whether the current savepoint ends on this cartridge; together with lastSavepoint it
            // sets the plugin's last recovery point flag.
            boolean lastSavepointPart = recoveryTapeBackupToVmJobService.isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);

            alerter.l7info(Options.prefixedBy(jobObject, savepoint, sourceCartridge), "services.tape.job.run.by.sp",
                    lastSavepoint, lastSavepointPart);

            // The savepoint handed to preparePluginCall is the recovery state's current one, and
            // the next-savepoint flag is the parent context's value as left by run or by an
            // earlier failure.
            final ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject,
                            jobExecution,
                            detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(),
                            jobRunContext.getJobRunStatistics().getJobStarted(),
                            disksToProcess,
                            request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                            sourceCartridge,
                            recoveryState.getCurrentSavepoint(),
                            lastSavepoint,
                            lastSavepointPart,
                            jobRunContext.isNextSavepoint());
                }
            });

            // The failure branch and the OK or stopped branch below each close this read activity
            // with the plugin's reason text.
            recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState, sourceCartridge,
                    getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // A manager connection failure text, when returned, replaces the response reason and
            // is marked as already formatted.
            String managerFailure = raiseManagerConnectionAlarm(jobObjectRunContext, jobObject, runDataCopyResponse);
            response = createResponse(runDataCopyResponse);

            if (null != managerFailure) {
                response.setReason(managerFailure).setReasonPreformatted(true);
            }

            if (response.isFail()) {
                // The finished job state is passed on only when the plugin's last state has the
                // tape recovery finished type; otherwise null is passed.
                TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
                if (runDataCopyResponse.getLastPluginJobState() != null &&
                    runDataCopyResponse.getLastPluginJobState() instanceof  TapeBackupRecoveryFinishedJobStateInfo) {
                    jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
                }
                recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject, jobStateInfo, tapeJobState,
                        sourceCartridge, recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                        getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                // Clears the next-savepoint flag after a failure, so a repeated attempt of this
                // savepoint sends false to the plugin.
                jobRunContext.setNextSavepoint(false);

                // When the failure is flagged as an incomplete savepoint, the next cartridge is
                // selected and the same savepoint runs again; a failed selection ends the pass
                // with that response.
                if (runDataCopyResponse.isFailedByIncompleteSavepoint()) {
                    response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);
                    if (!response.isOk()) {
                        return response;
                    }
                    return runBySavepoint(request, savepoint, lastSavepoint);
                }
                return response;
            } else if (response.isOk() || response.isStopped()) {
                recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState, sourceCartridge,
                    recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                    getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                // Only the last pass looks up the recovered VM; a stopped last pass still runs the
                // lookup but tolerates a missing VM id.
                if (lastSavepoint) {
                    analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                }
                return response;

            } else {
                return response;
            }

        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(canRetryPreparationFailure(t));
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight of 100 for the data copy run whatever the context; getPostRunWeight gives 2
        // for the post-run phase.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Before the parent closes the last plugin call, sets the target VM on the plugin job from the
     * job object's target in inventory, when a plugin job, a target id and the VM all exist; the
     * cast relies on preparePluginCall having built a TapeBackupRecoveryJobImpl.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = this.getLastPluginJob();
        if(pluginJob != null) {
            JobObject jobObject = (JobObject) gr.reattach(sourceObject);
            if (jobObject.getTargetVid() != null) {
                VmeVirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (vm != null) {
                    ((TapeBackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
        // The parent's close runs in every case, including when no target VM was found.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the plugin request for one savepoint pass from the job object, its job options and
     * the target host. It raises an alarm and throws when no mapped network adapter is connected,
     * when the target VM name is not supported, or when encrypted backup data reports that a
     * password is needed.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject,
                                                JobExecution jobExecution,
                                                TransporterHost sourceTransporter,
                                                TransporterHost targetTransporter,
                                                DateTime startTime,
                                                int disksToProcess,
                                                JobObjectRunListener jobObjectRunListener,
                                                @N Long bandwidthLimit,
                                                TapeCartridge tapeCartridge,
                                                Savepoint savepoint,
                                                boolean lastSavepoint,
                                                boolean lastSavepointPart,
                                                boolean nextSavepoint) throws Exception {

        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        TapeBackupRecoveryJobImpl pluginJob = new TapeBackupRecoveryJobImpl();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        TransporterHostInfo targetTransporterInfo = null;
        TransporterHostInfo targetProxyTransporterInfo = null;
        if (targetTransporter != null) {
            // The target transporter is converted with an exclusive lock for the recovery run
            // reason, and its proxy transporter from deployment info is added when present; with
            // no target transporter both stay null.
            targetTransporterInfo = VmePluginDtoHelperService.toPluginType(gr, targetTransporter, TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));
            TransporterHost targetProxyTransporter = targetTransporter.getProxyTransporterFromDeploymentInfo(gr);
            if(targetProxyTransporter != null) {
                targetProxyTransporterInfo = PluginDtoHelperService.toPluginType(targetProxyTransporter);
            }
        }

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The savepoint vid is split into a pair, and its second part, or null when fromVid
        // returns null, selects the savepoint used for disk and network mapping.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The target host must exist, while the target VM may be missing, in which case the plugin
        // job gets no target VM.
        VmeHost targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        VmeDiscoveryItem targetDi = targetLu.getDiscoveryItem();

        VmeVirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        VmeHypervisorHostInfo targetHostInfo = vmePluginDtoHelperService.toPluginType(targetLu);
        targetHostInfo.setTransporterHostInfo(targetTransporterInfo);

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // Recovery needs at least one connected network adapter in the mapping; otherwise the
        // error event is raised and the pass fails with an exception.
        if (!hasConnectedNic(vnicMapping)) {
            alarm(new EventError477(job, sourceItem, describe(job)));
            throw new UnsupportedNetworkMappingException(Lang.get("vme.services.job.run.no.connected.network.adapter", sourceItem.getName()));
        }

        String groupId = null;
        // With no target group the mapping carries a null group id.
        VmeGroup group = InventoryUtils.get(gr, jobObject.getTargetGroupVid());
        if (group != null) {
            groupId = group.getUuid();
        }

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(groupId, vdiskMapping, vnicMapping);

        JobOptions jobOptions = job.getJobOptions();

        // The name derives from the job type, the naming type, the source name and the job
        // object's target name; a name VmeTargetVmNameRules rejects raises an alarm and fails the
        // pass before any data moves.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

        if(!VmeTargetVmNameRules.isSupported(targetVmName)) {
            alarm(new EventErrorHpeVmname(job, sourceItem, targetVmName, describe(job)));
            throw new UnsupportedTargetVmNameException(Lang.get("vme.services.job.run.unsupported.target.vm.name", targetVmName));
        }
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // The job start is converted to the job's time zone, and the same value feeds both the
        // start date and the formatted English timestamp.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());

        // Encrypted data that still needs a password stops the pass with a JobActionException;
        // otherwise, when encryption is on, the transporters must pass the compatibility check.
        if(backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            this.alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }

        if(backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // Each call draws a new random plugin job id, so every pass and every cartridge retry gets
        // its own; the last recovery point flag needs both the last savepoint and its final part
        // on this cartridge, and the recovery type is always production.
        pluginJob
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(targetProxyTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
                .setTargetHostInfo(targetHostInfo)
                .setManagerInfo(managerInfo(targetDi))
                .setZoneId(resolveZoneId(targetLu, targetDi))
                .setHostId(resolveHostId(targetLu, targetDi))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setSingleRecoveryPoint(singleSavepoint)
                .setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
                .setLastSavepoint(lastSavepoint)
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
                .setNextSavepoint(nextSavepoint)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.PRODUCTION))
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The job object's stored custom state goes to the plugin; run also reads this state to
        // choose its log messages.
        pluginJob.setCustomState(jobObject.getCustomState());

        // All listeners and the plugin lock service below act under a system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(),
                targetVmName, accountInfo, jobObjectRunListener);

        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);

        VmeJobVolatileObjectListener vol = new VmeJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);

        PluginEventListener jel = new VmeJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter,
                targetTransporter, targetVmName, null, null);

        // Locks the plugin requests are owned by the job and tagged with the recovery run reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(this.getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Registers the VM created by the last pass in inventory and stores its vid on the job object.
     * It needs a finished tape recovery state with a numeric VM id: a missing or non-numeric id
     * returns quietly for a stopped run and otherwise throws, while every later error is logged
     * and swallowed.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject,
                                     final SourceObjectInfo srcInfo, boolean stopped) throws JobRunnerException {
        JobStateInfo jobStateInfo = runDataCopyResponse.getLastPluginJobState();
        if (!(jobStateInfo instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
            return;
        }

        // find target object in inventory by id and update vid
        TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) jobStateInfo;
        String recoveredId = finishedJob.getRecoveredVmIdentifier();

        // For example "1042" passes, while null or "vm-1" do not.
        if(recoveredId == null || !recoveredId.matches("\\d+")) {
            if(stopped) {
                return;
            } else {
                throw new JobRunnerException(Lang.get("vme.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
        }

        jobObject = gr.reattach(jobObject);
        try {
            final String targetLuVid = jobObject.getTargetLuVid();

            // Manager connection details come from the target host's discovery item; with no
            // discovery item the lookup ends without changes.
            VmeManagerInfo manager = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VmeHost targetLu = InventoryUtils.getExisting(gr, targetLuVid);
                    return (T) managerInfo(targetLu.getDiscoveryItem());
                }
            });

            if(manager == null) {
                return;
            }

            // The client is closed in finally even when the lookup throws; a digit string too
            // large for a long makes parseLong throw, which the outer catch logs.
            VmeService service = new VmeService(manager.getHost(), manager.getPort(), manager.getUsername(),
                    manager.getPassword(), null);

            InstanceDto instance;
            try {
                instance = service.getInstance(Long.parseLong(recoveredId));
            } finally {
                service.close();
            }

            // No instance means nothing to register, and the job object's target stays as it was.
            if (instance == null) {
                return;
            }

            final JobObject finalJobObject = jobObject;
            // Discovery of the instance and the update of the job object's target vid happen in
            // one gr.write block, so the job object points at the VM record that discover returns.
            gr.write(() -> {
                VmeHost targetLu = InventoryUtils.getExisting(gr, targetLuVid);
                VmeVirtualMachine vm = virtualMachineService.discover(targetLu, instance, DatetimeUtils.getCurrentDatetime());

                JobObject attached = gr.reattach(finalJobObject);
                attached.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(attached);

            });

        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * A null discovery item gives null, which preparePluginCall passes on as the manager info and
     * analyzeTargetObject treats as nothing to look up.
     */
    private VmeManagerInfo managerInfo(VmeDiscoveryItem di) {
        if(di == null) {
            return null;
        }
        return new VmeManagerInfo()
                .setHost(di.getHost())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword());
    }

    /**
     * Finds the numeric zone id for the target host's cloud by trying the stored zone id, then a
     * cloud uuid made only of digits, such as "7" giving 7, and finally a zone listing from the
     * manager matched by uuid. It returns null when there is no cluster, cloud or discovery item,
     * when no zone matches, or when the listing fails, which is logged.
     */
    private Long resolveZoneId(VmeHost targetLu, VmeDiscoveryItem di) {
        VmeCloud cloud = targetLu.getCluster() != null ? targetLu.getCluster().getCloud() : null;
        if(cloud != null && di != null) {
            if(cloud.getZoneId() != null) {
                return cloud.getZoneId();
            }

            String cloudUuid = cloud.getUuid();
            if (cloudUuid != null && cloudUuid.matches("\\d+")) {
                return Long.valueOf(cloudUuid);
            }

            try {
                VmeService service = new VmeService(di.getHost(), di.getPort(), di.getUsername(),
                        di.getPassword(), null);
                try {
                    ListZonesResponse zones = service.listZones();
                    if (zones == null || zones.getZones() == null) {
                        return null;
                    }
                    for (ZoneDto zone : zones.getZones()) {
                        if (cloudUuid != null && cloudUuid.equals(zone.getUuid())) {
                            return zone.getId();
                        }
                    }
                } finally {
                    service.close();
                }
            } catch (Throwable t) {
                this.alerter.error(t);
            }
            return null;
        }
        return null;
    }

    /**
     * Uses the same order for the host: the stored server id, then a numeric uuid, then a server
     * listing matched by uuid; a null uuid returns null before any remote call.
     */
    private Long resolveHostId(VmeHost targetLu, VmeDiscoveryItem di) {
        if(targetLu != null && di != null) {
            if(targetLu.getServerId() != null) {
                return targetLu.getServerId();
            }

            String uuid = targetLu.getUuid();
            if(uuid == null) {
                return null;
            }
            if (uuid.matches("\\d+")) {
                return Long.valueOf(uuid);
            }

            try {
                VmeService service = new VmeService(di.getHost(), di.getPort(), di.getUsername(),
                        di.getPassword(), null);
                try {
                    for (ServerDto server : service.listAllServers(null)) {
                        if (uuid.equals(server.getUuid())) {
                            return server.getId();
                        }
                    }
                } finally {
                    service.close();
                }
            } catch (Throwable t) {
                this.alerter.error(t);
            }
            return null;
        }
        return null;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        // Every job type finishes on the data transfer step.
        return LogicalStep.STEP.DATA_TRANSFER;
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // Resetting prepared resources comes first; a failure there is logged and does not stop
        // the parent's postRun.
        try {
            recoveryTapeBackupToVmJobService.resetPreparedResources(request);
        } catch (Throwable t) {
            this.alerter.error(t);
        }
        return super.postRun(request);
    }
}
