/*
 * Runs file-system indexing for one VM of a backup job. run checks job options, credential and
 * agent availability, and asks the collect service to prepare disk volume info. It then queues a
 * background task that sends one indexing task per volume through the transporter discovery
 * service and streams the returned file records into per-volume CSV files via a writer session.
 * All per-run data lives in a FileIndexingState on the job object run context. run creates that
 * state, the queued task and its progress listener update it, and runCleanupAfterMainRun uses it
 * to undo preparation, delete temp files, cancel an unfinished task and remove the state.
 */
package com.company.product.services.job.run.processing.action.jobObject.fileIndexing;

import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.event.EventError108;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.collect.FileIndexingCollectService;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError109;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing1;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorFileIndexing2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.TaskFuture;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance for each bean lookup. The instance holds only injected
 * services and constants; per-run data goes into FileIndexingState on the context.
 */
@Component(FileIndexingStartAction.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FileIndexingStartAction extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    public static final String BEAN_NAME = "FileIndexingStartAction";
    /**
     * Number of consumeDiskIndex calls buffered before writing. With 1000, the records from 1000
     * calls are held in memory and then written in one batch. Whatever is left over is written
     * when the listener completes.
     */
    private static final int PACK_COUNT_FOR_SAVE = 1000;

    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    private FileIndexingCollectService fileIndexingCollectService;
    @Autowired
    private FileIndexingService fileIndexingService;
    @Autowired
    @Qualifier("AgentScriptExecution")
    private ObjectFactory<ScriptExecution> scriptExecutionFactory;
    @Autowired
    private TransporterService transporterService;

    /**
     * Only BACKUP jobs pass assertSupportedJob in run; any other type throws there, and the catch
     * block turns that into a skipped response with an FSI1 alarm.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Expected reasons not to index return skipped, and so does any thrown error, so the job
     * object goes on. Succeeded only means the indexing task was queued; the outcome of indexing
     * arrives later through the state and alarms.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobRunContext jobRunContext = request.getParentContext();
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            ProgressListener pl = request.getJobObjectRunListener().getProgressListener();
            String fileIndexingCredentialVid = sourceObject.getFileIndexingCredentialVid();
            // A null per-object flag counts as disabled.
            boolean fileIndexingEnabled = sourceObject.getFileIndexingEnabled() != null && sourceObject.getFileIndexingEnabled();
            boolean useInstalledVmAgentsEnabled = job.getJobOptions().getUseInstalledVmAgents() == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED;
            // The IP addresses and virtual disks are initialized inside the closure, so they are
            // loaded before the VM is used outside it.
            VirtualMachine sourceVm = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    gr.initialize(vm.getIpAddresses());
                    gr.initialize(vm.getVirtualDisks());
                    return (T) vm;
                }
            });
            // The job-level switch is checked after the VM is loaded because the skip message
            // needs the VM name.
            if (!job.getJobOptions().getFileIndexing()) {
                alerter.l7info("services.job.indexing.skipped", sourceVm.getName(), Lang.get("services.job.indexing.skipped.reason3"));
                return RunJobObjectActionResponse.skipped();
            }
            TransporterHost vmAgent = null;
            // The agent is looked up only when the job option enables installed agents. A null
            // vmAgent later selects the credential-and-script path in prepareVmInfo.
            if (useInstalledVmAgentsEnabled) {
                vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());
            }

            // With a credential set, the run proceeds whether or not an agent exists. With no
            // credential and per-object indexing disabled, it skips with reason2. With no
            // credential, indexing enabled and no agent, it skips with reason1.
            if (fileIndexingCredentialVid == null) {
                if (!fileIndexingEnabled) {
                    alerter.l7info("services.job.indexing.skipped", sourceVm.getName(), Lang.get("services.job.indexing.skipped.reason2"));
                    return RunJobObjectActionResponse.skipped();
                }

                // if specific credential not set and VM agent not installed - skip the FSI without error
                if (vmAgent == null) {
                    alerter.l7info("services.job.indexing.skipped", sourceVm.getName(), Lang.get("services.job.indexing.skipped.reason1"));
                    return RunJobObjectActionResponse.skipped();
                }
            }

            // A leftover state means an earlier run for this job object was not cleaned up,
            // because cleanup removes it. That case returns failed rather than skipped.
            if (jobObjectRunContext.hasActionState(FileIndexingState.class)) {
                return RunJobObjectActionResponse.failed();
            }
            // The random UUID names this run's temp files in the writer session; runIndexing
            // creates them and cleanup deletes them under the same UUID.
            FileIndexingState state = new FileIndexingState(UUID.randomUUID().toString());
            // The state is registered before any step that can fail, so the catch block and
            // cleanup can find it and mark it failed.
            jobObjectRunContext.addActionState(state);
            state.setSourceVm(sourceVm)
                    .setTransporterHost(vmAgent);

            // The AgentHolder is expected to have been put on the context by an earlier action. A
            // missing holder or missing host info means there is no agent to run commands through.
            AgentHolder agentHolder = jobObjectRunContext.getActionState(AgentHolder.class);
            if (agentHolder == null || agentHolder.getHostInfo() == null) {
                String errorReason = getInstallAgentErrorReason(jobObjectRunContext, job, agentHolder, sourceVm);

                state.setFailedState();
                return RunJobObjectActionResponse.skipped(errorReason);
            }

            // Fills the transporter host info, credential and volume list on the state. It returns
            // a failure reason, or null on success.
            String errorReason = prepareVmInfo(jobObjectRunContext, state, pl, sourceObject, agentHolder);

            // The stop check comes before the error check, so a user stop is reported as stopped
            // and not as a skip with an alarm.
            if (pl.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            if (!Strings.isEmpty(errorReason)) {
                state.setFailedState();
                sendFsi2Alarm(job, state.getSourceVm(), errorReason);
                return RunJobObjectActionResponse.skipped(errorReason);
            }

            // Prepare succeeded but reported no volumes, so there is nothing to index.
            if (state.getFileIndexingVolumeIndexList().isEmpty()) {
                state.setFailedState();

                String reason = Lang.get("services.job.indexing.error.volumes.info");
                sendFsi2Alarm(job, state.getSourceVm(), reason);
                return RunJobObjectActionResponse.skipped(reason);
            }

            BasicAccountInfo accountInfo = jobRunContext.getAccountInfo();
            // The task is queued only if none is recorded yet. Its future is kept on the state so
            // cleanup can cancel it.
            if (state.getTaskRunning() == null) {
                // The caller's job info is captured here and set inside the task before indexing,
                // then reset afterwards, so events raised by the task carry this job's info.
                EventJobInfo parentJobInfo = alerter.getJobInfo();
                TaskFuture taskFuture = taskExecutorService.queue(Lang.get("services.job.indexing.task", state.getSourceVm().getName()), accountInfo, factory -> {
                    try {
                        alerter.setJobInfo(parentJobInfo);
                        runIndexing(job, state, accountInfo, pl);
                    } finally {
                        alerter.resetJobInfo();
                    }
                });
                state.setTaskRunning(taskFuture);
            }
            alerter.l7info("services.job.indexing.start", sourceVm.getName());

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Prefers the cause's localized message. For example, a wrapper exception whose cause
            // says "Access denied" yields "Access denied"; otherwise the throwable's own message
            // is used.
            String errorReason = null != t.getCause() && null != t.getCause().getLocalizedMessage() ? t.getCause().getLocalizedMessage() : t.getMessage();

            FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
            if (state != null) {
                state.setFailedState();
            }
            // Falls back to the source object when no VM was recorded, for example when the VM
            // lookup itself threw.
            Identifiable sourceVm = state != null && state.getSourceVm() != null ? state.getSourceVm() : sourceObject;
            sendFsi1Alarm(job, sourceVm, errorReason);
            return RunJobObjectActionResponse.skipped(errorReason);
        }
    }

    /**
     * A non-null holder with the VM off or suspended gives the turned-off reason plus an FSI2
     * alarm. Any other case, including a null holder, gives the agent-not-installed reason. An
     * install failure alarm is added only when an earlier step recorded a
     * FileIndexingInstallFailure.
     */
    private String getInstallAgentErrorReason(JobObjectRunContext jobObjectRunContext,
                                              Job job,
                                              AgentHolder agentHolder,
                                              VirtualMachine sourceVm) {
        String errorReason;
        if (agentHolder != null && (VmSummaryProvider.POWER_STATE.OFF.equals(agentHolder.getPowerState()) ||
                VmSummaryProvider.POWER_STATE.SUSPENDED.equals(agentHolder.getPowerState()))) {
            errorReason = Lang.get("services.job.indexing.error.vm.turn.off", sourceVm.getName());
            sendFsi2Alarm(job, sourceVm, errorReason);
        } else {
            errorReason = Lang.get("services.job.indexing.error.agent.not.installed");

            FileIndexingInstallFailure failure = jobObjectRunContext.getActionState(FileIndexingInstallFailure.class);
            if (failure != null) {
                sendInstallFailureAlarm(job, sourceVm, failure);
            }
        }

        return errorReason;
    }

    /**
     * Credential and permission failures get their own event classes. Any other category falls
     * back to an FSI2 alarm carrying the failure reason passed through StringUtils.removeLastDots.
     */
    private void sendInstallFailureAlarm(Job job,
                                         VirtualMachine sourceVm,
                                         FileIndexingInstallFailure failure) {
        String actionName = Lang.get("services.jobrunner.jo.action.os.install.agent.name");
        String vmName = sourceVm.getName();
        AbstractEvent alarm = toInstallFailureAlarm(failure.getCategory(), actionName, vmName);
        if (alarm != null) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, alarm);
        } else {
            sendFsi2Alarm(job, sourceVm, StringUtils.removeLastDots(failure.getReason()));
        }
    }

    /**
     * A null result tells the caller that the category has no dedicated event.
     */
    AbstractEvent toInstallFailureAlarm(FileIndexingInstallFailure.CATEGORY category,
                                        String actionName,
                                        String vmName) {
        switch (category) {
            case CREDENTIAL:
                return new EventError108(actionName, vmName);

            case PERMISSION:
                return new EventError109(actionName, vmName);

            default:
                return null;
        }
    }

    /**
     * There are two credential paths. With an installed agent, an empty password credential is
     * used and no script execution. Without one, the object's chosen credential and a
     * ScriptExecution are used.
     */
    private String prepareVmInfo(JobObjectRunContext jobObjectRunContext, FileIndexingState state, ProgressListener pl, SourceObject sourceObject, AgentHolder agentHolder) throws Exception {

        // Host info derived from the agent holder is stored for runIndexing, which sends the
        // indexing command to that host.
        TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(agentHolder.getHostInfo());
        state.setTransporterHostInfo(transporterHostInfo);
        ScriptExecution scriptExecution = null;
        Credential credential;

        TransporterHost transporterHost = state.getTransporterHost();
        if (transporterHost != null) {
            // the installed VM agent needs no real credential, an empty password credential is passed instead
            credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).setPassword(null);
        } else {
            // A fresh ScriptExecution comes from the factory for each call and is initialized for
            // this VM and context. On the agent path it stays null.
            credential = InventoryUtils.getExisting(gr, sourceObject.getFileIndexingCredentialVid());
            scriptExecution = scriptExecutionFactory.getObject();
            scriptExecution.init(state.getSourceVm(), jobObjectRunContext);
        }

        state.setCredential(credential);

        // The progress listener serves as the stop listener, so prepare can notice a job stop;
        // disks mapped as SKIP are excluded by SCSI ID.
        PrepareRequest request = PrepareRequest.builder()
                .vm(state.getSourceVm())
                .credential(state.getCredential())
                .scriptExecution(scriptExecution)
                .stopListener(pl)
                .skippedScsiIdList(getSkippedScsiIdList(sourceObject))
                .hvType(jobObjectRunContext.getJob().getHvType())
                .transporterHost(state.getTransporterHost())
                .build();

        PrepareResponse prepareResult = fileIndexingCollectService.prepare(request);

        // On success the volume info is appended to the state and null is returned. run then
        // checks whether that list is empty.
        if (!prepareResult.isFailed()) {
            state.addDiskVolumeInfos(prepareResult.getDiskVolumeInfo());
            return null;
        } else {
            return prepareResult.getReason();
        }
    }

    /**
     * Collects the SCSI IDs of virtual disks whose component mapping is SKIP; disks with an empty
     * SCSI ID are left out. Any error is logged and the list built so far is returned. For
     * example, if the second disk lookup throws, the first ID is kept and indexing proceeds.
     */
    private List<String> getSkippedScsiIdList(SourceObject sourceObject) {
        List<String> skippedScsiIdList = new ArrayList<>();
        try {
            for (Map.Entry<String, ComponentMapping> entry : sourceObject.getComponentVidToMapping().entrySet()) {
                ComponentMapping componentMapping = entry.getValue();
                String sourceVid = componentMapping.getSourceVid();
                if (InventoryTypeService.isVirtualDisk(sourceVid) && componentMapping.getType().equals(ComponentMapping.MAPPING_TYPE.SKIP)) {
                    VmVirtualDisk virtualDisk = InventoryUtils.getExisting(gr, sourceVid);
                    String scsiId = virtualDisk.getScsiId();
                    if (!StringUtils.isEmpty(scsiId)) {
                        skippedScsiIdList.add(scsiId);
                        alerter.l7info("services.job.indexing.skipped.disk.information", virtualDisk.getName(), scsiId);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return skippedScsiIdList;
    }

    /**
     * sendFsi1Alarm and sendFsi2Alarm differ only in the event class. Both build a descriptor from
     * the activity, the job's hypervisor type and the VM's vid.
     */
    private void sendFsi1Alarm(Job job, Identifiable sourceVm, String reason) {
        String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing1(job, sourceVm, descriptor, reason));
    }

    private void sendFsi2Alarm(Job job, Identifiable sourceVm, String reason) {
        String sourceVid = InventoryTypeService.toVid(sourceVm);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceVid);
        alarm(new EventErrorFileIndexing2(job, sourceVm, descriptor, reason));
    }

    /**
     * Runs on the queued task. Every failure path here marks the state failed and raises an FSI1
     * alarm instead of throwing.
     */
    private void runIndexing(Job job, FileIndexingState state, BasicAccountInfo accountInfo, StopListener stopListener) {
        long start = System.currentTimeMillis();
        // createWriterSession reuses a session already on the state. Try-with-resources closes the
        // session when the method ends.
        try (FileSystemIndexWriterSession session = createWriterSession(state)) {

            state.setSession(session);
            List<FileIndexingVolumeIndex> fileIndexingVolumeIndexList = state.getFileIndexingVolumeIndexList();
            // diskUuids follows the order of the volume list, so the empty file at index i is
            // paired with volume i. This relies on createEmptyFiles returning one file per UUID in
            // the same order.
            List<String> diskUuids = fileIndexingVolumeIndexList.stream().map(t -> t.getDiskVolume().getUuid()).collect(Collectors.toList());
            List<File> emptyFiles = session.createEmptyFiles(state.getUuid(), diskUuids);
            for (int i = 0; i < diskUuids.size(); ++i) {
                fileIndexingVolumeIndexList.get(i).setCsvFile(emptyFiles.get(i));
            }
            // The listener receives file records as the transporter reports them and writes them
            // to the CSV files set above.
            FileIndexingProgressListener listener = createListener(job, state, accountInfo, session);
            List<FileIndexingTask> fileIndexingTasks = new ArrayList<>();
            for (FileIndexingVolumeIndex item : state.getFileIndexingVolumeIndexList()) {
                fileIndexingTasks.add(item.createFileIndexingTask());
            }

            ExecuteFileIndexingCommandRequest request = new ExecuteFileIndexingCommandRequest()
                    .setTransporterHostInfo(state.getTransporterHostInfo())
                    .setFileIndexingTasks(fileIndexingTasks)
                    .setListener(listener)
                    .setStopListener(stopListener);
            ExecuteCommandResponse response = transporterDiscoveryService.executeFileIndexing(request);
            String status;
            // The status string is used only for the log line. Stop and failure both mark the
            // state failed and raise an FSI1 alarm; for example, exit code 3 gives "failed,
            // code=3".
            if (response.isSuccess()) {
                status = "success";
            } else if (response.isStopped()) {
                status = "stopped";

                state.setFailedState();
                String reason = Lang.get("services.job.indexing.error.stopped");
                sendFsi1Alarm(job, state.getSourceVm(), reason);
            } else {
                status = "failed, code=" + response.getExitCode();

                state.setFailedState();
                String reason = Lang.get("services.job.indexing.error.failed");
                sendFsi1Alarm(job, state.getSourceVm(), reason);
            }
            // spentTime covers session setup plus the whole executeFileIndexing call.
            long spentTime = System.currentTimeMillis() - start;
            alerter.l7info("services.job.indexing.cmd.indexing.sent", state.getSourceVm().getName(), spentTime, status);

        } catch (Throwable t) {
            // Catches anything, including failures to create the session or the empty files.
            state.setFailedState();
            alerter.error(t);
            sendFsi1Alarm(job, state.getSourceVm(), t.getMessage());
        }
    }

    /**
     * Order: undo guest-side preparation, delete temp CSV files, cancel the task if it is still
     * running, then drop the state. Any error gives a failed response that is not retried.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        FileIndexingState state = jobObjectRunContext.getActionState(FileIndexingState.class);
        try {
            // Guest-side cleanup runs only when run got as far as recording a VM on the state.
            if (state != null && state.getSourceVm() != null) {
                TransporterHost transporterHost = state.getTransporterHost();
                ScriptExecution scriptExecution = null;
                // Mirrors prepareVmInfo: a new ScriptExecution is created only on the credential
                // path, where no agent was recorded.
                if (transporterHost == null) {
                    scriptExecution = scriptExecutionFactory.getObject();
                    scriptExecution.init(state.getSourceVm(), jobObjectRunContext);
                }

                CleanupRequest cleanupRequest = CleanupRequest.builder()
                        .vm(state.getSourceVm())
                        .credential(state.getCredential())
                        .scriptExecution(scriptExecution)
                        .transporterHost(state.getTransporterHost())
                        .stopListener(() -> request.getJobObjectRunListener().getProgressListener().isStopped())
                        .build();
                fileIndexingCollectService.cleanup(cleanupRequest);
                // Temp CSV files exist only if the indexing task created a session, so they are
                // deleted only in that case.
                if (state.getSession() != null) {
                    List<File> csvFiles = state.getFileIndexingVolumeIndexList().stream().map(FileIndexingVolumeIndex::getCsvFile).collect(Collectors.toList());
                    state.getSession().deleteFileIndexingTempFiles(state.getUuid(), csvFiles);
                }
                // A task that has not finished is cancelled with interruption.
                if (state.getTaskRunning() != null && !state.getTaskRunning().getFuture().isDone()) {
                    state.getTaskRunning().getFuture().cancel(true);
                }
                state.setTaskRunning(null);
            }
            // The state is removed even when there was no VM, so a later run does not fail at the
            // hasActionState check.
            jobObjectRunContext.removeActionState(FileIndexingState.class);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Returns the state's existing session when there is one, otherwise creates a new one from the
     * indexing service.
     */
    private FileSystemIndexWriterSession createWriterSession(FileIndexingState state) throws StorageFolderServiceException {
        if (state != null && state.getSession() != null) {
            return state.getSession();
        }
        return fileIndexingService.createWriterSession();
    }

    /**
     * Builds the listener for one indexing run. It buffers records per disk, counts requests and
     * objects for the finish log, and turns write errors into fail.
     */
    private FileIndexingProgressListener createListener(Job job, FileIndexingState state, BasicAccountInfo accountInfo, FileSystemIndexWriterSession session) {
        long start = System.currentTimeMillis();
        EventJobInfo frame = alerter.getJobInfo();

        return new FileIndexingProgressListener() {

            long time = 0;
            long countObjects = 0;
            long countRequests = 0;
            int countPack = 0;
            Map<String, List<FileIndexingObject>> data = new HashMap<>();
            Map<String, FileIndexingVolumeIndex> volumes;

            {
                // Volumes are keyed by their UUID, which must match the disk UUIDs passed to
                // consumeDiskIndex; saveData looks up the CSV file by that key. Collectors.toMap
                // throws IllegalStateException if two volumes share a UUID.
                volumes = state.getFileIndexingVolumeIndexList().stream().collect(Collectors.toMap(FileIndexingVolumeIndex::getUuid, item -> item));
            }

            @Override
            public void consumeDiskIndex(String diskUuid, List<FileIndexingObject> objects) {
                // Records are kept in one growing list per disk until the next save.
                List<FileIndexingObject> list = data.computeIfAbsent(diskUuid, b -> new ArrayList<>());
                list.addAll(objects);
                // countPack counts calls, not objects. For example, the 1000th call writes every
                // buffered list, whatever its size, and resets the counter to 0.
                ++countPack;
                // collected packs are written out in batches
                if (countPack >= PACK_COUNT_FOR_SAVE) {
                    countPack = 0;
                    // The full map is handed to saveData, and a fresh map then collects later
                    // packs.
                    Map<String, List<FileIndexingObject>> passData = data;
                    saveData(passData);
                    data = new HashMap<>();
                }
            }

            private void saveData(Map<String, List<FileIndexingObject>> passData) {
                try {
                    // Writes run under the job's account info. Any error is logged and routed to
                    // fail, which marks the state failed and raises an alarm.
                    runAsService.runAs(() -> {
                        for (Map.Entry<String, List<FileIndexingObject>> entry : passData.entrySet()) {
                            FileIndexingVolumeIndex fileIndexingData = volumes.get(entry.getKey());
                            session.write(fileIndexingData.getCsvFile(), entry.getValue());
                        }
                    }, accountInfo);
                } catch (Throwable t) {
                    alerter.error(t);
                    fail(Utils.getDescription(t));
                }
            }

            // Marks the state successful, writes the records still buffered, then logs the totals.
            public void complete() {
                state.setSuccessState();
                saveData(data);
                logProcessFinishInfo(true);
            }

            private void logProcessFinishInfo(boolean success) {
                long spentTime = System.currentTimeMillis() - start;
                // countRequests is the number of reportProgress calls and countObjects is the sum
                // of their object counts.
                alerter.l7info("services.job.indexing.collect.done", state.getSourceVm().getName(), spentTime, countRequests, countObjects, success);
            }

            @Override
            public void fail(String reason) {
                state.setFailedState();
                logProcessFinishInfo(false);

                // fail can be called outside the job's thread context, so the job info captured
                // when the listener was built is set around the alarm and reset afterwards.
                // runAsNoException runs it under the job's account.
                runAsService.runAsNoException(() -> {
                    if (frame != null) {
                        alerter.setJobInfo(frame);
                    }
                    try {
                        sendFsi1Alarm(job, state.getSourceVm(), reason);
                    } finally {
                        if (frame != null) {
                            alerter.resetJobInfo();
                        }
                    }
                }, accountInfo);
            }

            @Override
            public void reportProgress(long time, int countObjects) {
                this.time += time;
                this.countObjects += countObjects;
                ++this.countRequests;
            }
        };
    }

    /**
     * Both the run weight and the cleanup weight are 1 when the job's file indexing option is on,
     * and 0 otherwise.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        boolean willRun = willRun(jobObjectRunContext);
        return willRun ? 1 : 0;
    }

    private boolean willRun(JobObjectRunContext jobObjectRunContext) {
        // The option is read from the job returned by gr.reattach, not directly from the context's
        // job object.
        Job job = gr.reattach(jobObjectRunContext.getJob());
        return job.getJobOptions().getFileIndexing();
    }
}
