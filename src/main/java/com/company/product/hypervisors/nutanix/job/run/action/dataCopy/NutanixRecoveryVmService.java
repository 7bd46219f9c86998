/*
 * Builds the plugin request that restores one Nutanix virtual machine from a selected savepoint,
 * on top of AbstractRecoveryVmService. preparePluginCall reattaches the source object and job
 * execution, selects and checks the savepoint, and may build a vNIC mapping from the job's network
 * mapping options. It fills a VmRecoveryJobImpl with the source host, source VM, target name and
 * savepoint identifiers. It then creates a volatile-object listener, an event listener and a lock
 * service under a system account, and returns them together with the caller's progress,
 * custom-state and stop listeners in one ExecuteJobRequest.
 */
package com.company.product.hypervisors.nutanix.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobPluginEventListener;
import com.company.product.hypervisors.nutanix.job.run.action.listener.NutanixJobVolatileObjectListener;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractRecoveryVmService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class NutanixRecoveryVmService extends AbstractRecoveryVmService {

	@Autowired
	private NutanixPluginDtoHelperService pluginDtoHelperService;

	@Autowired
	private NetworkService networkService;

	/**
	 * Raw type because the resolver is only handed on to the data-copy processing service; the
	 * qualifier selects the Nutanix bean by name.
	 */
	@SuppressWarnings("rawtypes")
	@Autowired
	@Qualifier("NutanixRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;

	/**
	 * Lets the base class recognise the Nutanix plugin's finished-recovery state by its concrete
	 * type.
	 */
	@Override
	protected boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo jobState) {
		return jobState instanceof VmRecoveryFinishedJobStateInfo;
	}

	public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity, DateTime startTime, JobExecution jobExecution, SourceObject sourceObject,
	        VirtualMachine sourceItem, String savePointVid, String targetName, VirtualMachine sourceItemOfReplicationJob, boolean isNetworkTestMode,
	        JobProgressListener progressListener, JobCustomStateListener customStateListener, JobStopListener stopListener) throws Exception {
		// Both parameters are replaced by their reattached instances, so later reads such as
		// getJob and getCustomState use those.
		sourceObject = gr.reattach(sourceObject);
		jobExecution = gr.reattach(jobExecution);
		Job job = jobExecution.getJob();
		// prepare recovery job
		VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();

		NutanixDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		NutanixHypervisorHostInfo sourceHostInfo = pluginDtoHelperService.toPluginType(sourceDi);

		// When the vid yields no pair, a null savepoint id is passed to selectSavepoint.
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		// Checked before anything is built, because the savepoint uuid is read from this result
		// further down.
		failIfSelectedRecoveryPointUnavailable(job, sourceItem, savePointVid, spSelectionResult);

		// Stays empty unless the mapping mode is ALWAYS and a replication source VM is given, so
		// ordinary recovery sends no vNIC remapping.
		Map<String, String> vnicMapping = Collections.emptyMap();
		if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode()) && sourceItemOfReplicationJob != null) {
			// Target networks come from the discovery item of the VM being recovered, not from the
			// replication source.
			List<Network> availableTargetNetworks = networkService.getByDiscoveryItem(sourceItem.getDiscoveryItem());
			// Test mode selects the test-mode variant of the failover NIC mapping; both variants
			// receive the same inputs.
			if (isNetworkTestMode) {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(job.getJobOptions(),
				        sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
			} else {
				vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(job.getJobOptions(), sourceItemOfReplicationJob,
				        sourceObject, mappingResolver, availableTargetNetworks);
			}
		}
		VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);

		// The start time is converted to the job's resolved timezone once and then set both as a
		// date and as English-formatted text.
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

		// A fresh random UUID is generated for each call, so each request carries its own plugin
		// job id; power-on and MAC generation are both turned off.
		pluginJob.setName(job.getName()).setUuid(UUID.randomUUID().toString()).setJobStartDate(jobStart).setSourceHostInfo(sourceHostInfo)
		        .setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName())).setMappingInfo(mappingInfo).setTargetVmName(targetName)
		        .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid()).setLastSavepointUuid(sourceItem.getLastSavepointUuid())
		        .setPowerVmOn(false).setGenerateMac(false)
		        .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));

		// Forwards the custom state stored on the source object to the plugin job.
		pluginJob.setCustomState(sourceObject.getCustomState());

		// One system account is shared by the listener and lock service objects built below.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		NutanixJobVolatileObjectListener vol = new NutanixJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, job, sourceDi,
		        null, null, null, activity);
		PluginEventListener jel = new NutanixJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
		        accountInfo, job, jobExecution, sourceObject, null, null, targetName, null, null);
		// Locks taken through the plugin are owned by the job and tagged with the recovery-run
		// reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
		        LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

		// The caller's progress, custom-state and stop listeners pass through unchanged next to
		// the objects built here.
		return new ExecuteJobRequest().setJob(pluginJob).setJobProgressListener(progressListener).setCustomStateListener(customStateListener)
		        .setJobVolatileObjectListener(vol).setJobStopListener(stopListener).setJobEventListener(jel).setLockService(pluginLockService);
	}
}
