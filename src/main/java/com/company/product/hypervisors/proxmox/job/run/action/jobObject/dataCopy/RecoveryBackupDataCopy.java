/*
 * Runs the data-copy step of a VM recovery job that restores a backup object onto a Proxmox host.
 * run checks the job and source types and gathers the execution, the transporter selection and the
 * bandwidth state from the job and object run contexts. It builds the plugin job request inside a
 * read transaction through preparePluginCall and passes it to runDataCopyCall. After an OK or
 * stopped result, analyzeTargetObject reads the plugin's final state, accounts the recovered VM in
 * inventory and stores it as the job object's target. Each prototype-scoped instance keeps a
 * transporter-error flag and a run counter across runs, and both feed the disk count of the next
 * attempt.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.ProxmoxVlanMappingService;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobPluginEventListener;
import com.company.product.hypervisors.proxmox.job.run.action.listener.ProxmoxJobVolatileObjectListener;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean name a fresh instance, so the per-instance retry
 * state held in the fields below is not shared between separately obtained instances.
 */
@Component(value = RecoveryBackupDataCopy.BEAN_NAME)
@Scope(value = "prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyProxmox {
    public static final String BEAN_NAME = "ProxmoxRecoveryBackupDataCopy";

    /**
     * Used only to list the networks of the target host when the VLAN mapping for the recovered
     * NICs is built.
     */
    @Autowired
    @Qualifier(value = "ProxmoxNetworkService")
    private NetworkService networkService;

    @Autowired
    private ProxmoxVlanMappingService vlanMappingService;

    /**
     * Selects the restore point from the savepoint id stored on the job object; the disk, NIC and
     * encryption data are all derived from that selection.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Passed into each of the disk, NIC and NIC-to-component mapping helpers, so all three
     * mappings resolve through the same resolver.
     */
    @Autowired
    @Qualifier(value = "ProxmoxRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Overwritten after every completed plugin call and read by the next run's disk-count
     * calculation. A later run without that plugin reason resets it to false.
     */
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Incremented in the finally block of run, so it counts every attempt, failed ones included;
     * it is zero during the first run.
     */
    private int runCount = 0;

    /**
     * assertSupportedJob rejects any other job type before any inventory or plugin work is done.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Only backup objects are accepted as sources, because the source vid is later loaded as a
     * BackupObject.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * {@inheritDoc}
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The outer try/finally exists only so that runCount is incremented even when the inner
        // catch returns a failed response.
        try {
            try {
                JobObjectRunContext jobObjectRunContext = request.getContext();
                JobRunContext jobRunContext = request.getParentContext();
                Job job = jobObjectRunContext.getJob();
                // A failing assertion throws inside the inner try and is turned into a failed
                // response by the catch below.
                assertSupportedJob(job, SUPPORTED_JOB_TYPE);
                JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
                assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
                // Start time of the whole job run; preparePluginCall later converts it to the
                // job's timezone.
                DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

                // The plugin holder is job-level state, while the transporter selection and the
                // bandwidth state come from the per-object context.
                HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
                SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
                SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

                BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                JobService pluginJobService = holder.getJobService(CommonConstants.HvType.PROXMOX);
                // Computed from the previous run's transporter-error flag, the allocated load and
                // the attempt count, so the same object can be copied with a different disk count
                // on a retry.
                int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);

                // May be absent; in that case a null bandwidth limit is passed to the plugin job.
                BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

                // prepare hypervisor plugin SPI call
                ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // preparePluginCall reattaches entities and reads lazy relations, which is
                        // why it runs inside gr.readAndReturn; the result is cast unchecked to the
                        // generic return type.
                        return (T) preparePluginCall(
                                jobObject, jobExecution,
                                detectionResponse.getSourceTransporter(),
                                detectionResponse.getTargetTransporter(),
                                executionStartTime,
                                disksToProcess,
                                request.getJobObjectRunListener(),
                                bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                    }
                });

                //override plugin type to proxmox
                if (srcInfo.getHvType() != CommonConstants.HvType.PROXMOX) {
                    // SourceObjectInfo is rebuilt rather than changed: vid, name, id and the child
                    // flag are copied unchanged and only the hypervisor type is replaced.
                    srcInfo = new SourceObjectInfo(srcInfo.getVid(), srcInfo.getName(), srcInfo.getId(), CommonConstants.HvType.PROXMOX, srcInfo.getIsChild());
                }

                // The request bundles the prepared plugin job, the Proxmox job service and the
                // object context for runDataCopyCall.
                RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                        .setSrcInfo(srcInfo)
                        .setPluginRequest(pluginJobRequest)
                        .setPluginJobService(pluginJobService)
                        .setContext(jobObjectRunContext);

                RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

                // Stored for the next attempt; determineProcessedDiskCount reads it at the start
                // of the following run.
                genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
                RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

                // Stopped runs are analyzed too, because the plugin may already have created the
                // VM before the stop. Any JobRunnerException from the analysis turns an otherwise
                // successful copy into a failed response through the catch below.
                if (response.isOk() || response.isStopped()) {
                    analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
                }

                if (response.isOk()) {
                    // The deferral notice is logged only when driver-and-tool handling is enabled
                    // on the object, VMs are not powered on and the plugin reports the tools as
                    // prepared. Boolean.TRUE.equals treats a null option as false.
                    if (Boolean.TRUE.equals(jobObject.getDriverAndToolEnabled()) && !Boolean.TRUE.equals(job.getJobOptions().getPowerVmsOn()) && isGuestToolsPrepared(runDataCopyResponse.getLastPluginJobState())) {
                        alerter.l7info("proxmox.services.jobrunner.jo.action.recovery.guest.tools.deferred", new Object[]{
                                jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), sourceItem.getName(), jobObject.getTargetName())
                        });
                    }
                }

                return response;
            } catch (Throwable t) {
                // Any Throwable, including errors, becomes a failed response that allows a retry
                // unless it is an action exception that denies one; nothing is rethrown to the caller.
                alerter.error(t);
                // For example an IllegalStateException yields canRetry true, while the
                // JobActionException thrown for a missing encryption password was created with
                // false and so yields canRetry false.
                return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
            }
        } finally {
            // Runs after either return path, so the next run sees the incremented count.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Both weights are constants and ignore the context argument.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Before the parent closes the plugin call, the target VM recorded on the source object is
        // copied into the last plugin job, which preparePluginCall created as a
        // BackupRecoveryJobImpl.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // Reattached so the target vid is read from a live entity.
            sourceObject = gr.reattach(sourceObject);

            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());

                // When the target vid does not resolve to a VM, the plugin job keeps the target it
                // was given at preparation time.
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }

        // The parent is called in every case, also when no plugin job exists.
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * @param jobObject              the job object to recover
     * @param jobExecution           the job execution
     * @param sourceTransporter      the source transporter
     * @param targetTransporter      the target transporter
     * @param startTime              the job start time
     * @param disksToProcess         number of disks to process
     * @param jobObjectRunListener   the jobobjectrunlistener or null
     * @param bandwidthLimit         the bandwidth limit or null
     * @return the plugin job request
     * @throws Exception on error
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
                                                int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit) throws Exception {
        // Both entities come from the run contexts and are reattached so that the job, the options
        // and the inventory links can be read in the current transaction.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        // A new plugin job is built for every attempt and gets a random UUID below.
        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        //prepare
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // When the job object has no savepoint vid, spInfo is null and a null id is passed to the
        // selection.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The target host must exist, while the target VM may be absent; it is null-checked where
        // setTargetVm is called.
        ProxmoxHost targetLu = InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        ProxmoxDiscoveryItem targetDi = targetLu.getDiscoveryItem();
        TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginTargetHostType(targetDi, targetLu, gr);
        // Only the target transporter carries an exclusive lock, taken for the recovery job run
        // reason; the source transporter info is built without one.
        TransporterHostInfo targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(gr, targetTransporter, TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));

        // The target side proxy comes from the target discovery item and stays null when none is
        // configured.
        TransporterHost tProxyTransporter = ProxmoxUtils.getProxyTransporter(gr, targetDi);
        TransporterHostInfo tTransporterHostInfo = null;
        if (tProxyTransporter != null) {
            tTransporterHostInfo = PluginDtoHelperService.toPluginType(tProxyTransporter);
        }

        TransporterHostInfo sourceProxyTransporterInfo = resolveSourceProxyTransporterInfo(gr, sourceTransporter);

        // Disk and NIC mappings are derived from the selected savepoint, so they describe the
        // disks and NICs of that restore point.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        String poolId = null;
        // The pool is optional; without one the mapping info carries a null pool id.
        ProxmoxPool pool = InventoryUtils.get(gr, jobObject.getTargetPoolVid());
        if (pool != null) {
            poolId = pool.getUuid();
        }

        // Combines the NIC mapping, the networks on the target host and the NIC-to-component
        // mapping into a VLAN spec per NIC.
        Map<String, ProxmoxNicVlanSpec> vnicVlanMapping = vlanMappingService.buildVlanMappingForRecovery(
                vnicMapping, networkService.getByHost(targetLu), dataCopyProcessingService.createNicToComponentMappingForRecovery(jobObject, spSelectionResult, mappingResolver));
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(poolId, vdiskMapping, vnicMapping, vnicVlanMapping);
        // The repository holding the data of the selected savepoint; it is sent to the plugin and
        // its vid is given to the event listener.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();
        //target VM name and initial annotation
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("proxmox.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // Transfer encryption and network acceleration are decided from both transporters, the job
        // and the source backup object.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);

        // One converted value feeds both the job start date and its English-formatted text.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // encryption information
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());

        // Backup encryption that still needs a password raises an alarm and fails with a
        // JobActionException created with false, so run marks the attempt as not retryable.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }

        // Transporter compatibility is checked only for encrypted backups.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // The recovery type is always production here; power-on and MAC generation come from the
        // job options, driver-and-tool handling from the job object.
        pluginJob
                .setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceProxyTransporter(sourceProxyTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetProxyTransporter(tTransporterHostInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setDriverAndToolEnabled(jobObject.getDriverAndToolEnabled())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.PRODUCTION))
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setBandwidthLimit(bandwidthLimit)
                .setBackupEncryptionInfo(backupEncryptionInfo);
        // The job object's stored custom state is handed to the plugin; JobCustomStateListenerImpl
        // below receives the updates for that same job object.
        pluginJob.setCustomState(jobObject.getCustomState());
        // listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Progress is reported with the source and target names and forwarded to the run listener
        // when one is given.
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        // The target discovery item and target host are passed in several argument slots of the
        // volatile object listener.
        ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService,
                gr, runAsService, accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
        // Plugin events are tied to this job execution, job object, both transporters, the target
        // VM name and the source repository vid.
        PluginEventListener jel =
                new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName, InventoryTypeService.toVid(backupRepository), null);
        // Locks taken by the plugin are owned by the job and carry the recovery job run reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
        // The stop listener comes from getPluginStopListener, while all other listeners are
        // created fresh above.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }


    /**
     * Resolve source proxy transporter info
     *
     * @throws Exception on error
     */
    @N
    static TransporterHostInfo resolveSourceProxyTransporterInfo(GenericResolver gr, TransporterHost sourceTransporter) throws Exception {
        // The source transporter must be non-null; its proxy comes from deployment info, and @N
        // marks that the result may be null.
        return PluginDtoHelperService.toPluginType(sourceTransporter.getProxyTransporterFromDeploymentInfo(gr));
    }

    private static boolean isGuestToolsPrepared(JobStateInfo lastJobState) {
        // Returns true unless the final state is a finished recovery with tools not prepared; a
        // null or other state counts as prepared.
        return !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo) || ((BackupRecoveryFinishedJobStateInfo) lastJobState).isGuestToolsPrepared();
    }

    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Any other final state ends the analysis without accounting a VM or changing the job
        // object.
        if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        }
        BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        // Without a recovered VM identifier a stopped run ends quietly, while an OK run fails with
        // a JobRunnerException.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                // a stopped run may end without a recovered VM
                return;
            }
            throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
        }
        jobObject = gr.reattach(jobObject);

        // account the recovered VM and set it as the target
        try {
            // Copied into a local so the closure reads the host vid of the reattached job object.
            String targetVid = jobObject.getTargetLuVid();
            AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
                    // The numeric VM id is taken from the recovered identifier and used to build
                    // the VM config on the target host.
                    VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu, ProxmoxIdentifierUtil.getVmId(finishedJob.getRecoveredVmIdentifier()));
                    return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
                }
            });
            // Read before accounting so the failure handling below knows whether a target VM
            // already existed.
            VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

            try {
                // account the target VM
                AccountVirtualMachineResponse accountResponse = proxmoxDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();

                // if we have an updated VM -> update targetVid
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);

                    // The job object now points at the accounted VM, and the change is saved
                    // before the edit changes are applied further down.
                    jobObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(jobObject);

                    // update current target item so that exception below may see already accounted VM
                    targetItem = updatedVm;
                }
            } catch (ProxmoxDiscoveryServiceException e) {
                // without an existing target VM the failure is fatal, otherwise it is only reported
                if (targetItem == null) {
                    // Rethrown to the outer catch, which wraps it in a JobRunnerException.
                    throw e;
                } else {
                    alerter.error(e);
                }
            }
        } catch (Throwable t) {
            // Every failure during accounting, checked or not, leaves this method as a
            // JobRunnerException.
            throw new JobRunnerException(t);
        }

        // a target VM is required
        if (jobObject.getTargetVid() == null) {
            // Reached, for example, when accounting returned no VM and the job object had no
            // target vid before.
            throw new JobRunnerException(Lang.get("proxmox.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
        }

        // save changes into JO (apply edit)
        try {
            // Effectively final copy so the lambda can capture the reattached job object.
            final JobObject finalJobObject = jobObject;
            // The job object is reattached again inside the write transaction before the edit
            // changes are applied and saved.
            gr.write(() -> {
                JobObject jo = gr.reattach(finalJobObject);
                jo.applyEditChanges();
                gr.save(jo);
            });

        } catch (Exception e) {
            // Failures while writing are wrapped, so run's catch sees them as a
            // JobRunnerException.
            throw new JobRunnerException(e);
        }

    }
}
