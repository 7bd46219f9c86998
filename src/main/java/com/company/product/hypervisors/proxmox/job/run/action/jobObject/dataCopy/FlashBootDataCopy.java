/*
 * Runs a flash-boot job object for Proxmox: it builds a VM boot plugin request from a backup
 * object's selected savepoint, passes it to the data-copy machinery, then updates inventory and
 * the job object's runtime status from the plugin's last state. The action field must be set
 * before any entry point, because it chooses between booting and discarding. run boots, or
 * discards for DISCARD, and runCleanupAfterMainRun discards for FLASH_BOOT_WITH_DISCARD. Both go
 * through runFlashBootExecute, which prepares the call in a read transaction, runs it and
 * dispatches to one of two analyzeTargetObject overloads. Booting records the accounted VM as the
 * target; discarding clears it.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.ProxmoxNicVlanSpec;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.proxmox.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.proxmox.discovery.core.call.DestroyVirtualMachineRequest;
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
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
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
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Flash booting a VM.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy extends AbstractDataCopyProxmox implements SupportsCleanupJoRun
{
    /**
     * Spring bean name; with prototype scope each lookup gives a fresh instance, so the action set
     * on one instance does not leak into another run.
     */
    public static final String BEAN_NAME = "ProxmoxFlashBootDataCopy";

    /**
     * Resolver passed to the disk, NIC and NIC-to-component mapping builders when the plugin
     * request is prepared.
     */
    @Autowired
    @Qualifier("ProxmoxRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Supplies the networks of the target host, which the VLAN mapping for the recovered NICs is
     * built against.
     */
    @Autowired
    @Qualifier("ProxmoxNetworkService")
    private NetworkService networkService;
    @Autowired
    private ProxmoxVlanMappingService vlanMappingService;
    /**
     * Picks the savepoint to boot from, given the job object's savepoint id and the backup object.
     */
    @Autowired
    private SavepointService savepointService;
    /**
     * Writes the job object's runtime status (STARTING, RUNNING_VM, DISCARDING, DISCARDED, FAILED)
     * at each stage of a boot or discard.
     */
    @Autowired
    private JobObjectService jobObjectService;
    /**
     * Finds the transporter that runs on the chosen target Proxmox host.
     */
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;

    /**
     * Work modes: FLASH_BOOT only boots, DISCARD only removes an earlier boot, and
     * FLASH_BOOT_WITH_DISCARD boots in the main run and discards in the cleanup run.
     */
    public enum ACTION
    {
        FLASH_BOOT, DISCARD, FLASH_BOOT_WITH_DISCARD
    }

    /**
     * Only flash-boot jobs pass assertSupportedJob in runFlashBootExecute.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);

    /**
     * Only backup objects are accepted as the job object's source.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Set the work action
     *
     * @param action action
     */
    public void setAction(ACTION action)
    {
        this.action = action;
    }

    /**
     * Must be set through setAction before run, runCleanupAfterMainRun or postRun; a null value
     * makes each of those switches throw NullPointerException.
     */
    private ACTION action;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
    {
        RunJobObjectActionResponse response;
        // Both booting modes boot in the main run; only DISCARD passes discard=true here, because
        // FLASH_BOOT_WITH_DISCARD discards later in cleanup.
        switch (action) {
            case FLASH_BOOT:
            case FLASH_BOOT_WITH_DISCARD:
                response = runFlashBootExecute(request, false);
                break;
            case DISCARD:
                response = runFlashBootExecute(request, true);
                break;
            default:
                // Not reached with the three current constants; a new constant lands here until it
                // is handled.
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * For {@link ACTION#FLASH_BOOT_WITH_DISCARD}, closes the last plugin call and then discards the
     * flash-booted VM, closing the discarding plugin call afterwards. Other actions are skipped.
     *
     * @param request request
     * @return response
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request)
    {
        RunJobObjectActionResponse response;
        switch (action) {
            case FLASH_BOOT:
                response = RunJobObjectActionResponse.skipped();
                break;
            case DISCARD:
                response = RunJobObjectActionResponse.skipped();
                break;
            case FLASH_BOOT_WITH_DISCARD:
                // The boot call is closed first, so the target VM recorded by the main run is put
                // into that call before the discard call starts; a failure is only logged, so the
                // discard still runs.
                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
                // Discarding reuses the shared boot path with discard=true, which makes the plugin
                // destroy rather than boot.
                response = runFlashBootExecute(request, true);
                try {
                    // Closes the discard call just made, again logging rather than propagating
                    // failures so the discard response is still returned.
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request)
    {
        // FLASH_BOOT, DISCARD and FLASH_BOOT_WITH_DISCARD have a post-run step; every other
        // action throws FeatureNotSupportedException here.
        RunJobObjectActionResponse response;
        switch (action) {
            case FLASH_BOOT:
                response = super.postRun(request);
                break;
            case DISCARD:
            case FLASH_BOOT_WITH_DISCARD:
                response = super.postRun(request);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    /**
     * Shared path for boot and discard. It checks job and source types, builds the plugin request,
     * sets the starting status, runs the data copy and hands the result to the matching
     * analyzeTargetObject. Any Throwable, including one from analysis, is logged and returned as a
     * failed response with retry disabled.
     */
    private RunJobObjectActionResponse runFlashBootExecute(RunJobObjectActionRequest request, boolean discard)
    {
        try {
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();

            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object from the context is reattached to the current session before its
            // type and fields are read.
            final JobObject jobObject = (JobObject) gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            // A discard is skipped only when no target VM is recorded and the status is neither
            // RUNNING_VM nor DISCARDING; e.g. a boot that failed before a VM was accounted leaves
            // targetVid null and status FAILED, so DISCARD returns skipped.
            if (discard && jobObject.getTargetVid() == null && !isBootedVm(jobObject)) {
                return RunJobObjectActionResponse.skipped();
            }

            // Start of the whole job run, later converted to the job's timezone for the plugin
            // job's start date.
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            // preparePluginCall runs inside gr.readAndReturn so its many inventory and job reads
            // happen in one read context; the generic return is cast to ExecuteJobRequest.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
            {
                @Override
                public <T> T execute() throws Exception
                {
                    return (T) preparePluginCall(jobObject, jobExecution, executionStartTime, request.getJobObjectRunListener(), discard);
                }
            });

            // Taken before the call runs, from the custom state copied into the plugin job; the
            // discard analysis uses it to warn when no stored plugin state existed.
            boolean hadPluginState = hasPluginState(pluginJobRequest);
            // Status is set before the copy starts: DISCARDING for a discard, STARTING for a boot.
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

            // The plugin job service is picked by the backup object's hypervisor type from the
            // holder stored in the run context.
            final RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                    .setContext(jobObjectRunContext);

            final RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Failure that is not a stop: a discard with no recorded target VM keeps DISCARDING,
            // which keeps isBootedVm true so a later DISCARD run is not skipped; every other
            // failure becomes FAILED.
            if (!response.isOk() && !response.isStopped()) {
                if (discard && jobObject.getTargetVid() == null) {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
                } else {
                    jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                }
            } else if (discard) {
                analyzeTargetObject(runDataCopyResponse, jobObject, hadPluginState);
            } else {
                analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Builds the VmBootJobImpl for one boot or discard call, together with the listeners and lock
     * service the plugin reports through. It throws JobRunnerException when the target transporter
     * cannot be resolved or locked, or when the backup is encrypted and needs a password.
     */
    private ExecuteJobRequest preparePluginCall(final JobObject jobObject, final JobExecution jobExecution, final DateTime startTime, final JobObjectRunListener jobObjectRunListener, boolean discard) throws Exception
    {
        // Both entities are reattached so their lazy job, options and inventory links can be read
        // inside this read transaction.
        final JobObject reattachedJobObjectForConfig = gr.reattach(jobObject);
        final JobExecution reattachedJobExecutionForConfig = gr.reattach(jobExecution);

        final Job job = reattachedJobObjectForConfig.getJob();
        final JobOptions jobOptions = job.getJobOptions();
        VmBootJobImpl pluginJob = new VmBootJobImpl();
        // source
        final BackupObject sourceItem = InventoryUtils.getExisting(gr, reattachedJobObjectForConfig.getSourceVid());
        // The savepoint vid is parsed into type and id; when it yields no pair, a null id is
        // passed to the savepoint selection.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(reattachedJobObjectForConfig.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

        // The repository holding the selected savepoint decides the source transporter that reads
        // the backup data.
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        TransporterHost sourceTransporter = backupRepository.getTransporterHost();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);

        TransporterHostInfo proxyTransporterInfo = null;
        // A proxy transporter is set only when one is configured and differs from the source
        // transporter; when both have the same id, proxyTransporterInfo stays null.
        if (jobOptions.getProxyTransporterHost() != null && !jobOptions.getProxyTransporterHost().getId().equals(sourceTransporter.getId())) {
            proxyTransporterInfo = PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost());
        }

        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(reattachedJobObjectForConfig.getTargetLuVid());
        // The target host must exist; getExisting is used here, while the target VM below may be
        // absent.
        ProxmoxHost targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        // target
        TransporterHostInfo targetTransporterInfo = null;
        // The transporter on the target host is converted with an exclusive lock taken for the
        // FLASH_BOOT reason; any failure in lookup, locking or conversion is wrapped in
        // JobRunnerException.
        try {
            TransporterHost targetTransporterHost = proxmoxTransporterHostService.getTransporterOnProxmoxHost(targetLu);
            targetTransporterInfo = ProxmoxPluginDtoHelperService.toPluginType(
                    gr,
                    targetTransporterHost,
                    TransporterExclusiveLock.createLock(
                            lockService,
                            targetTransporterHost,
                            LockingConstants.LOCK_REASON.FLASH_BOOT
                    )
            );
        } catch (Exception innerEx) {
            throw new JobRunnerException(innerEx);
        }

        // Null when no target VM has been recorded yet, as on a first boot; the plugin job then
        // gets a null target VM.
        VirtualMachine targetItem = InventoryUtils.get(gr, reattachedJobObjectForConfig.getTargetVid());
        // Assumes the target host is DiscoveryItemAware and its discovery item is a
        // ProxmoxDiscoveryItem; both are needed for the target host info and the volatile object
        // listener.
        ProxmoxDiscoveryItem targetDi = (ProxmoxDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = proxmoxPluginDtoHelperService.toPluginType(targetLu, targetDi, gr);

        // Disk and NIC mappings come from the selected savepoint and the job object's recovery
        // settings through mappingResolver.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, reattachedJobObjectForConfig, super.getActivityType(), spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(reattachedJobObjectForConfig, spSelectionResult, mappingResolver);
        // Target VM name is derived from the job type, the job's naming type, the backup object's
        // name and the job object's target name.
        final String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), reattachedJobObjectForConfig.getTargetName());

        final String annotation = Lang.get("proxmox.services.job.execution.annotation", BrandingResolver.getApplicationCreatedByName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // The VM is powered on when the option is set or any verification type other than NONE is
        // chosen; e.g. powerVmsOn false with a verification type set still gives true.
        final boolean powerVmOn = jobOptions.getPowerVmsOn() || jobOptions.getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;

        // The target pool is optional; without one, poolId stays null in the mapping info.
        String poolId = null;
        final ProxmoxPool pool = InventoryUtils.get(gr, reattachedJobObjectForConfig.getTargetPoolVid());
        if (pool != null) {
            poolId = pool.getUuid();
        }

        // VLAN specs are built per NIC from the NIC mapping, the target host's networks and the
        // NIC-to-component mapping of the same savepoint.
        final Map<String, ProxmoxNicVlanSpec> vnicVlanMapping = vlanMappingService.buildVlanMappingForRecovery(vnicMapping, networkService.getByHost(targetLu), dataCopyProcessingService.createNicToComponentMappingForRecovery(reattachedJobObjectForConfig, spSelectionResult, mappingResolver));

        final BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(poolId, vdiskMapping, vnicMapping, vnicVlanMapping);

        // The run start is shown in the job's timezone; the same value is sent both as a date and
        // as an English formatted string.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

        // A new random UUID is generated for each plugin call, so a boot call and its discard call
        // get different ones.
        String uuid = UUID.randomUUID().toString();

        // Encrypted backups that still need a password raise an event and abort the preparation,
        // so such savepoints are not booted here.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobRunnerException("Feature does not support");
        }

        // Recovery type is always SYNTHETIC, and setDestroy(discard) tells the plugin whether this
        // call boots or destroys.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(uuid)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setBackupObjectUuid(sourceItem.getUuid())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(powerVmOn)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
                .setDestroy(discard)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProxyTransporter(proxyTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // Carries the job object's stored custom state into the plugin job; hasPluginState later
        // checks whether it was present.
        pluginJob.setCustomState(reattachedJobObjectForConfig.getCustomState());

        // Every listener and the lock service below act under a system account.
        final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // The progress listener reports with the backup object's name as source and the computed
        // VM name as target.
        final JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        // The custom state listener is bound to the reattached job object, the same object whose
        // custom state is read above.
        final JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, reattachedJobObjectForConfig, accountInfo);
        final PluginEventListener jel = new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, job, reattachedJobExecutionForConfig, reattachedJobObjectForConfig, sourceTransporter, null, targetVmName, null, null);

        // Locks requested by the plugin are owned by the job and tagged with the FLASH_BOOT
        // reason.
        final PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

        // Volatile objects created by the plugin are tracked against the target discovery item and
        // target host.
        final ProxmoxJobVolatileObjectListener vol = new ProxmoxJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);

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
     * Boot analysis. It acts only when the last plugin state is a
     * BackupRecoveryFinishedJobStateInfo; otherwise the status is left as it is. With a recovered
     * VM id, the VM is accounted into inventory and stored as the target, and its status set to
     * RUNNING_VM; if no VM is found or accounting throws, the job object is kept as DISCARDING for
     * a later discard.
     */
    void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException, JobObjectServiceException
    {
        final JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        BackupRecoveryFinishedJobStateInfo finishedJob;
        if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        } else {
            finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        }
        // No VM was reported: a stopped run ends quietly, any other run is marked FAILED and
        // raises an error naming the source.
        if (finishedJob.getRecoveredVmIdentifier() == null) {
            if (wasStopped) {
                return;
            }
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
            throw new JobRunnerException(
                    Lang.get("proxmox.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
        }

        try {
            // Reattached because the job object was loaded in an earlier session and is modified
            // and saved below.
            jobObject = gr.reattach(jobObject);
            // This vid is the target host, not a VM; it is read outside the closure and resolved
            // inside it.
            final String targetVid = jobObject.getTargetLuVid();
            final AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure()
            {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception
                {
                    final DiscoveryItemAware<ProxmoxDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                    final ProxmoxDiscoveryItem discoveryItem = targetLu.getDiscoveryItem();
                    // The Proxmox VM id is extracted from the recovered identifier and combined
                    // with the target host to form the VM config to account.
                    VirtualMachineConfig proxmoxVm = ProxmoxUtils.createVm(gr, (ProxmoxHost) targetLu, ProxmoxIdentifierUtil.getVmId(finishedJob.getRecoveredVmIdentifier()));
                    return (T) new AccountVirtualMachineRequest(proxmoxVm, (ProxmoxHost) targetLu, discoveryItem);
                }
            });
            // The stop listener lets a job stop interrupt the accounting call.
            accountRequest.setStopListener(getStopListener());
            AccountVirtualMachineResponse accountResponse = proxmoxDiscoveryService.accountVirtualMachine(accountRequest);
            VirtualMachine vm = accountResponse.getVm();
            // An accounted VM becomes the job object's target and its status RUNNING_VM.
            if (vm != null) {
                vm = gr.reattach(vm);
                jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                gr.save(jobObject);
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
            } else {
                // No VM came back from accounting: status becomes DISCARDING, so a later DISCARD
                // run is not skipped by isBootedVm.
                markDiscardable(jobObject);
            }
        } catch (Throwable t) {
            // Any failure while accounting also leaves the job object discardable before the error
            // is rethrown as JobRunnerException.
            markDiscardable(jobObject);
            throw new JobRunnerException(t);
        }

        // targetVid can still be null here when accounting returned no VM and none was recorded
        // before; that case ends in the no-VM error.
        if (jobObject.getTargetVid() != null) {
            try {
                final JobObject finalJobObject = jobObject;
                // Pending edit changes are applied and saved in a separate write transaction on a
                // freshly reattached copy.
                gr.write(() -> {
                    JobObject jo = gr.reattach(finalJobObject);
                    jo.applyEditChanges();
                    gr.save(jo);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(
                    Lang.get("proxmox.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
        }
    }

    /**
     * True only for RUNNING_VM or DISCARDING; a job object without runtime info counts as not
     * booted.
     */
    private boolean isBootedVm(JobObject jobObject)
    {
        JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
        if (runtimeInfo == null) {
            return false;
        }
        JobObjectRuntimeInfo.STATUS status = runtimeInfo.getStatus();
        return status == JobObjectRuntimeInfo.STATUS.RUNNING_VM || status == JobObjectRuntimeInfo.STATUS.DISCARDING;
    }

    /**
     * True only when the plugin job is a StatefulJob whose custom state is not null.
     */
    private boolean hasPluginState(ExecuteJobRequest pluginJobRequest)
    {
        com.company.product.api.plugin.features.job.model.Job pluginJob = pluginJobRequest.getJob();
        return pluginJob instanceof StatefulJob && ((StatefulJob) pluginJob).getCustomState() != null;
    }

    /**
     * Sets DISCARDING and logs an info message; any error is logged and swallowed, so the caller's
     * own failure handling continues.
     */
    private void markDiscardable(JobObject jobObject)
    {
        try {
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            alerter.l7info("proxmox.services.jobrunner.jo.action.flashboot.kept.for.discard");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Discard analysis. It acts only on a BackupRecoveryFinishedJobStateInfo. A reported VM id
     * means the VM still exists, so the status stays DISCARDING. Without one, the VM's inventory
     * record is removed when no other job blocks it, the target is cleared and the status set to
     * DISCARDED.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, boolean hadPluginState) throws JobObjectServiceException
    {
        final JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        BackupRecoveryFinishedJobStateInfo finishedJob;
        if (lastJobState == null || !(lastJobState instanceof BackupRecoveryFinishedJobStateInfo)) {
            return;
        } else {
            finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
        }

        if (finishedJob.getRecoveredVmIdentifier() != null) {
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
        } else {
            jobObject = gr.reattach(jobObject);
            // Warns when the discard ran without stored plugin state from the boot.
            if (!hadPluginState) {
                alerter.l7warn("proxmox.services.jobrunner.jo.action.flashboot.discard.no.state");
            }
            try {
                final VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (vm != null) {
                    // Dependent jobs on the VM are looked up with this job excluded, so the
                    // flash-boot job itself does not block the removal.
                    final GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL).setExcludeJob(jobObject.getJob());
                    GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
                    // With a blocking job the VM record is kept, but targetVid is still cleared
                    // and the job object still becomes DISCARDED.
                    if (response.getBlockingJobs().isEmpty()) {
                        try {
                            DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest()
                                    .setVirtualMachine(vm)
                                    .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
                            // Requests the INVENTORY_ONLY destroy type; errors are logged so the
                            // job object is still cleared below.
                            proxmoxDiscoveryService.destroyVirtualMachine(destroyRequest);
                        } catch (Exception ex) {
                            alerter.error(ex);
                        }
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            // Runs whether or not the inventory removal succeeded or the VM was found.
            jobObject.setTargetVid(null);
            gr.save(jobObject);
            jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
        }
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException
    {
        // Before the base close, the job object's current target VM is copied into the last plugin
        // job so the closed call reports it; the cast assumes that job is a VmBootJobImpl.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((VmBootJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                }
            }
        }
        // Reached with or without a last plugin job; the reattached object is passed when one
        // existed.
        super.closeLastPluginCall(sourceObject);
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        // Post-run and cleanup each weigh 2 against 100 for the main run.
        return 2;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        return 2;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext)
    {
        return 100;
    }
}
