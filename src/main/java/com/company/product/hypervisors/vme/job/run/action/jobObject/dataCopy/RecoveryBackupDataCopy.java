/*
 * Runs one recovery of a virtual machine from a backup object onto a VME host and then records the
 * recovered VM in the inventory. run() gathers the per-object run state, such as the allocated
 * transporters, the bandwidth allocation and the savepoint, and has preparePluginCall turn it into
 * a plugin BackupRecoveryJobImpl request with its listeners. It hands that request to
 * runDataCopyCall and converts the result into a job-object action response. When the plugin
 * reports a finished recovery, accountRecoveredVm fetches the new instance from the VME manager
 * and stores it as the job object's target, which closeLastPluginCall then copies back into the
 * last plugin job. The instance keeps a run counter and a transporter-error flag across repeated
 * run() calls, and both feed the disk count of the next attempt.
 */
package com.company.product.hypervisors.vme.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vme.common.VmeHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vme.common.VmeManagerInfo;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vme.job.recovery.backup.BackupRecoveryMappingInfo;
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
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError477;
import com.company.product.services.job.run.processing.action.jobObject.events.EventErrorHpeVmname;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * VM recovery from backup data copy run action.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@SuppressWarnings("java:S1192")
public class RecoveryBackupDataCopy extends AbstractDataCopyVme {
	public static final  String                                                 BEAN_NAME             = "VmeRecoveryBackupDataCopy";
	@Autowired
	private              SavepointService                                       savepointService;
	/**
	 * Resolver passed to both the disk-mapping and the NIC-mapping calls in preparePluginCall.
	 */
	@Autowired
	@Qualifier("VmeRecoveryMappingResolver")
	private              MappingResolver                                        mappingResolver;
	/**
	 * Used only by accountRecoveredVm to add the recovered instance to the inventory under the
	 * target host.
	 */
	@Autowired
	@Qualifier("VmeVirtualMachineService")
	private              VirtualMachineService                                  virtualMachineService;
	/**
	 * Set after each data copy from whether the plugin reported GENERIC_TRANSPORTER_ERROR, and
	 * read by the next run() when it computes how many disks to process.
	 */
	private              boolean                                                genericTransporterErrorEncountered = false;
	/**
	 * Counts run() calls on this instance, failed ones included, because it is incremented in a
	 * finally block; it is the third input of determineProcessedDiskCount.
	 */
	private              int                                                    runCount                           = 0;
	/**
	 * Job types accepted by run(); only RECOVERY_VMS is listed.
	 */
	private static final Set<com.company.product.services.job.management.core.model.Job.TYPE>
	                                                                            SUPPORTED_JOB_TYPE
	                                                                                                               =
			CollectionUtils.set(com.company.product.services.job.management.core.model.Job.TYPE.RECOVERY_VMS);
	/**
	 * Source object types accepted by run(); only backup objects are listed.
	 */
	private static final Set<HasTypeId>                                         SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

	/**
	 * Checks the job and source types, builds the plugin request, runs the data copy, then records
	 * the recovered VM and any manager-connection alarm. Every Throwable is turned into a failed
	 * response instead of being thrown on.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobRunContext        jobRunContext      = request.getParentContext();
			com.company.product.services.job.management.core.model.Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
			assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
			// Execution and start time come from the parent job run context, so all objects of one
			// job execution share the same start time.
			JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
			DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
			// The hypervisor plugin holder is per-job state, whereas the transporter selection
			// below is per-object state.
			HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
			SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(
					SelectAndLockTransportersResponse.class);
			SourceObjectInfo   srcInfo       = jobObjectRunContext.getSrcInfo();
			BackupObject       sourceItem    = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
			// Picks the plugin job service by the backup object's hypervisor type, not by the
			// target host.
			JobService         pluginJobService = holder.getJobService(sourceItem.getHvType());
			// The disk count depends on the previous attempt: the transporter-error flag and
			// runCount come from earlier calls to run() on this instance.
			int                disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
					genericTransporterErrorEncountered,
					detectionResponse.getAllocatedLoad(), runCount);
			// Bandwidth allocation may be absent; the closure below then passes a null limit to
			// preparePluginCall.
			BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
			// preparePluginCall runs inside the closure given to gr.readAndReturn, and it
			// reattaches jobObject and jobExecution itself before reading them.
			ExecuteJobRequest        pluginJobRequest         = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) preparePluginCall(jobObject,
							jobExecution,
							detectionResponse.getSourceTransporter(),
							detectionResponse.getTargetTransporter(),
							executionStartTime,
							disksToProcess,
							request.getJobObjectRunListener(),
							bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
				}
			});
			// The request bundles the plugin job, the plugin service chosen by hypervisor type and
			// the run context for the shared data-copy call.
			RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest().setSrcInfo(srcInfo)
					.setPluginRequest(pluginJobRequest)
					.setPluginJobService(pluginJobService)
					.setContext(jobObjectRunContext);

			RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

			// Stored for the next run() call, where it changes the disk count.
			genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);
			String managerFailure;
			// A non-null result is a ready-made message that replaces the response reason below;
			// null leaves the reason from createResponse unchanged.
			managerFailure = raiseManagerConnectionAlarm(jobObjectRunContext, jobObject, runDataCopyResponse);
			// Called before the response is built; any failure inside it is only reported and does
			// not change the outcome of this run.
			accountRecoveredVm(runDataCopyResponse, jobObject);
			RunJobObjectActionResponse actionResponse = createResponse(runDataCopyResponse);
			if (null != managerFailure)
				actionResponse.setReason(managerFailure).setReasonPreformatted(true);

			return actionResponse;
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(canRetryPreparationFailure(t));
		} finally {
			runCount++;
		}
	}

	/**
	 * Discovers the recovered virtual machine in the inventory and records it as the job object's target.
	 */
	private void accountRecoveredVm(RunDataCopyResponse response, JobObject jobObject) {
		// Acts only when the last plugin state is a finished backup recovery; for any other state
		// the target VM is left as it was.
		if (!(response.getLastPluginJobState() instanceof BackupRecoveryFinishedJobStateInfo finishedJob))
			return;
		var recoveredId = finishedJob.getRecoveredVmIdentifier();
		// The identifier must be all digits because it is parsed with Long.parseLong: "1234"
		// continues, "vm-12" returns. A digit string too long for a long still throws, and the
		// outer catch reports it.
		if (recoveredId == null || !recoveredId.matches("\\d+"))
			return;
		try {
			String targetLuVid = jobObject.getTargetLuVid();
			// Resolves manager credentials from the target host's discovery item; a host without a
			// discovery item yields null, and the method returns.
			VmeManagerInfo manager = gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					VmeHost targetLu = InventoryUtils.getExisting(gr, targetLuVid);
					return (T) managerInfo(targetLu.getDiscoveryItem());
				}
			});
			if (manager == null)
				return;
			InstanceDto instance;
			// The VME client is opened with the manager credentials and closed by
			// try-with-resources before the inventory write starts.
			try (VmeService service = new VmeService(manager.getHost(), manager.getPort(), manager.getUsername(), manager.getPassword(), null)) {
				instance = service.getInstance(Long.parseLong(recoveredId));
			}
			// If the manager does not return the instance, nothing is recorded as the target.
			if (instance == null)
				return;
			// The target host is looked up again inside the write closure, and the job object is
			// reattached there before its target VID is replaced and saved.
			gr.write(() -> {
				VmeHost targetLu = InventoryUtils.getExisting(gr, targetLuVid);
				VmeVirtualMachine vm = virtualMachineService.discover(targetLu, instance, DatetimeUtils.getCurrentDatetime());
				JobObject attached = gr.reattach(jobObject);
				attached.setTargetVid(InventoryTypeService.toVid(vm));
				gr.save(attached);
			});
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Fixed weight that does not depend on the context.
	 */
	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 100;
	}

	/**
	 * Fixed post-run weight, small next to the run weight of 100.
	 */
	@Override
	public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
		return 2;
	}

	/**
	 * Passes the current target VM of the source object to the last plugin job before closing it.
	 */
	@Override
	protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
		// Does nothing extra when there is no last plugin job; super.closeLastPluginCall is called
		// in both cases.
		var pluginJob = getLastPluginJob();
		if (pluginJob != null) {
			// Reattached so that a target VID saved by accountRecoveredVm during this run is
			// visible here.
			sourceObject = gr.reattach(sourceObject);
			if (sourceObject.getTargetVid() != null) {
				// A target VID that no longer resolves to a VM leaves the plugin job's target
				// unchanged.
				VmeVirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
				if (vm != null)
					((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
			}
		}
		super.closeLastPluginCall(sourceObject);
	}

	/**
	 * Builds the plugin recovery job from the job object, savepoint, mappings, transporters and
	 * options, and wires its listeners and lock service. It raises an alarm and throws when no NIC
	 * is connected, when the target VM name is unsupported, or when backup encryption needs a
	 * password that is not set.
	 */
	private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener, @N Long bandwidthLimit)
					throws Exception {
		// Both entities are reattached first, because they are passed in from run() and read here
		// for lazy relations such as the job.
		jobObject = gr.reattach(jobObject);
		com.company.product.services.job.management.core.model.Job job = jobObject.getJob();
		jobExecution = gr.reattach(jobExecution);
		BackupRecoveryJobImpl   pluginJob                   = new BackupRecoveryJobImpl();
		TransporterHostInfo     sourceTransporterInfo       = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
		// The target transporter info is built with an exclusive lock created for the
		// RECOVERY_JOB_RUN reason; the source transporter gets no such lock.
		TransporterHostInfo     targetTransporterInfo       = VmePluginDtoHelperService.toPluginType(gr, targetTransporter, TransporterExclusiveLock.createLock(lockService, targetTransporter, LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN));
		TransporterHost         targetProxyTransporter      = targetTransporter.getProxyTransporterFromDeploymentInfo(gr);
		// The proxy transporter is optional, and the plugin job then gets a null proxy.
		TransporterHostInfo     targetProxyTransporterInfo  = targetProxyTransporter != null ? PluginDtoHelperService.toPluginType(targetProxyTransporter) : null;
		BackupObject            sourceItem                  = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
		Pair<String, Long>      spInfo                      = InventoryTypeService.fromVid(jobObject.getSavepointVid());
		// A job object without a savepoint VID passes a null savepoint id to selectSavepoint,
		// leaving the choice to that service.
		var                     spSelectionResult           = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		VmeHost                 targetLu                    = (VmeHost) InventoryUtils.getExisting(gr, jobObject.getTargetLuVid());
		VmeDiscoveryItem        targetDi                    = targetLu.getDiscoveryItem();
		// get rather than getExisting, because the target VM may not exist yet; it stays null
		// until a recovery has recorded one.
		VmeVirtualMachine       targetItem                  = InventoryUtils.get(gr, jobObject.getTargetVid());
		VmeHypervisorHostInfo   targetHostInfo              = vmePluginDtoHelperService.toPluginType(targetLu);
		// The target host info carries the locked target transporter, so the plugin sees the same
		// transporter in both places.
		targetHostInfo.setTransporterHostInfo(targetTransporterInfo);
		Map<String, String>     vdiskMapping                = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
		Map<String, String>     vnicMapping                 = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);
		// At least one mapped NIC must be connected; otherwise an alarm is raised before the
		// exception, so the job shows the event even though preparation fails.
		if (!hasConnectedNic(vnicMapping)) {
			alarm(new EventError477(job, sourceItem, describe(job)));
			throw new UnsupportedNetworkMappingException(Lang.get("vme.services.job.run.no.connected.network.adapter", sourceItem.getName()));
		}
		String                  groupId                     = null;
		// The target group is optional, and a missing group gives the mapping a null group id.
		VmeGroup                group                       = InventoryUtils.get(gr, jobObject.getTargetGroupVid());
		if (group != null)
			groupId = group.getUuid();
		BackupRecoveryMappingInfo mappingInfo               = new BackupRecoveryMappingInfo(groupId, vdiskMapping, vnicMapping);
		BackupRepository        backupRepository            = getSourceRecoveryRepository(sourceItem, spSelectionResult);
		JobOptions              jobOptions                  = job.getJobOptions();
		// The name is derived from the job type, the naming option, the source name and the job
		// object's target name, and is then checked against VmeTargetVmNameRules before any plugin
		// call.
		String                  targetVmName                = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
		if (!VmeTargetVmNameRules.isSupported(targetVmName)) {
			alarm(new EventErrorHpeVmname(job, sourceItem, targetVmName, describe(job)));
			throw new UnsupportedTargetVmNameException(Lang.get("vme.services.job.run.unsupported.target.vm.name", targetVmName));
		}
		boolean                 useEncryption               = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
		JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
		// The start time is converted to the job's resolved timezone, and the same value feeds
		// both the start date and its English formatted form below.
		DateTime                jobStart                    = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		BackupEncryptionInfo    backupEncryptionInfo        = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
		// Encryption that needs a password fails with an alarm. Encryption that has its password
		// only checks that the transporters are compatible, and unencrypted backups skip both
		// checks.
		if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
			alarm(new EventBecr002(job, sourceItem, describe(job)));
			throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
		} else if (backupEncryptionInfo.isUseBackupEncryption()) {
			validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
		}
		// A new random UUID is generated on each call, so every attempt sends a plugin job with a
		// different id. The recovery type is always PRODUCTION, and zone and host ids may need VME
		// API calls to resolve.
		pluginJob.setName(job.getName())
		.setUuid(UUID.randomUUID().toString())
		.setJobStartDate(jobStart)
		.setSourceTransporter(sourceTransporterInfo)
		.setTargetTransporter(targetTransporterInfo)
		.setTargetProxyTransporter(targetProxyTransporterInfo)
		.setDisksToProcess(disksToProcess)
		.setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
		.setTargetHostInfo(targetHostInfo)
		.setManagerInfo(managerInfo(targetDi))
		.setZoneId(resolveZoneId(targetLu, targetDi))
		.setHostId(resolveHostId(targetLu, targetDi))
		.setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
		.setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
		.setMappingInfo(mappingInfo)
		.setTargetVmName(targetVmName)
		.setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
		.setPowerVmOn(jobOptions.getPowerVmsOn())
		.setGenerateMac(jobOptions.getGenerateMac())
		.setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.PRODUCTION))
		.setNetworkAccelerationMode(networkAccelerationMode)
		.setEncryptData(useEncryption)
		.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
		.setProfilingEnabled(jobOptions.isProfilingEnabled())
		.setBandwidthLimit(bandwidthLimit)
		.setBackupEncryptionInfo(backupEncryptionInfo);
		// Copies the job object's stored custom state into the plugin job; the custom state
		// listener below is built on the same job object.
		pluginJob.setCustomState(jobObject.getCustomState());
		// Every listener and the lock service act with the system account.
		BasicAccountInfo                  accountInfo   = BasicAccountInfo.createSystem();
		JobProgressListenerImpl           jpl           = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
		JobCustomStateListenerImpl        csl           = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
		VmeJobVolatileObjectListener      vol           = new VmeJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, null, targetDi, null, targetDi, null, targetLu, null, targetLu, activity);
		com.company.product.api.plugin.factory.services.notification.PluginEventListener jel = new VmeJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
				integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName, InventoryTypeService.toVid(backupRepository), null);
		// Locks requested by the plugin are owned by the job and tagged with the RECOVERY_JOB_RUN
		// reason.
		PluginLockService                 pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(jpl).setCustomStateListener(csl).setJobVolatileObjectListener(vol).setJobStopListener(getPluginStopListener()).setJobEventListener(jel).setLockService(pluginLockService);
	}

	/**
	 * Returns null for a missing discovery item; otherwise copies host, port and credentials into
	 * the manager info.
	 */
	private VmeManagerInfo managerInfo(VmeDiscoveryItem di) {
		if (di == null)
			return null;

		return new VmeManagerInfo().setHost(di.getHost()).setPort(di.getPort()).setUsername(di.getUsername()).setPassword(di.getPassword());
	}

	/**
	 * Tries three sources in order: the zone id stored on the cloud, a cloud UUID that is all
	 * digits (for example "42" gives 42 without any API call), and then a zone list from the
	 * manager matched by UUID. Any failure is reported, and the result is null.
	 */
	private Long resolveZoneId(VmeHost targetLu, VmeDiscoveryItem di) {
		// A host without a cluster, or a cluster without a cloud, gives no zone.
		VmeCloud cloud = targetLu.getCluster() != null ? targetLu.getCluster().getCloud() : null;
		if (cloud == null || di == null)
			return null;
		if (cloud.getZoneId() != null)
			return cloud.getZoneId();
		String cloudUuid = cloud.getUuid();
		if (cloudUuid != null && cloudUuid.matches("\\d+"))
			return Long.valueOf(cloudUuid);
		try (VmeService service = new VmeService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), null)) {
			ListZonesResponse zones = service.listZones();
			if (zones != null && zones.getZones() != null)
				for (ZoneDto zone : zones.getZones())
					if (cloudUuid != null && cloudUuid.equals(zone.getUuid()))
						return zone.getId();
			return null;
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}

	/**
	 * Same order as resolveZoneId: the stored server id, an all-digit host UUID parsed directly,
	 * then a search of every server from the manager by UUID. A null UUID, no match or any error
	 * gives null.
	 */
	private Long resolveHostId(VmeHost targetLu, VmeDiscoveryItem di) {
		if (targetLu == null || di == null)
			return null;
		if (targetLu.getServerId() != null)
			return targetLu.getServerId();
		String uuid = targetLu.getUuid();
		if (uuid == null)
			return null;
		if (uuid.matches("\\d+"))
			return Long.valueOf(uuid);
		try (VmeService service = new VmeService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), null)) {
			for (ServerDto server : service.listAllServers(null))
				if (uuid.equals(server.getUuid()))
					return server.getId();
			return null;
		} catch (Throwable t) {
			alerter.error(t);
			return null;
		}
	}

	/**
	 * The finish step is DATA_TRANSFER whatever the job type passed in.
	 */
	@Override
	public LogicalStep.STEP getFinishLogicalStep(com.company.product.services.job.management.core.model.Job.TYPE jobType) {
		return LogicalStep.STEP.DATA_TRANSFER;
	}
}
