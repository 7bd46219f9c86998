/*
 * Builds the request that has the Hyper-V plugin recover one virtual machine from a selected
 * savepoint. preparePluginCall reattaches the job execution and source object, converts the source
 * host into plugin form, selects a savepoint and stops if it is unavailable, then optionally
 * builds a NIC mapping for failover jobs. It fills a VmRecoveryJobImpl and wraps it with the
 * caller's listeners, its own event and volatile-object listeners, and a job-owned lock service.
 * Fields such as gr, savepointService and dataCopyProcessingService are inherited from
 * AbstractRecoveryVmService.
 */
package com.company.product.hypervisors.hyperv.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryJobImpl;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.vm.VmRecoveryMappingInfo;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobPluginEventListener;
import com.company.product.hypervisors.hyperv.job.run.action.listener.HypervJobVolatileObjectListener;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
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
public class HypervRecoveryVmService extends AbstractRecoveryVmService {
	/**
	 * Turns the source discovery item and host into the HypervHypervisorHostInfo the plugin
	 * request carries.
	 */
	@Autowired
	private HypervPluginDtoHelperService hypervPluginDtoHelperService;

	@Autowired
	private NetworkService networkService;

	/**
	 * The qualifier selects the Hyper-V resolver, which is passed only to the failover NIC mapping
	 * calls.
	 */
	@Autowired
	@Qualifier("HypervRecoveryMappingResolver")
	private RecoveryMappingResolver mappingResolver;

	/**
	 * Lets the base class recognise the plugin state that ends a recovery: only
	 * VmRecoveryFinishedJobStateInfo instances match, and a null state gives false through
	 * instanceof.
	 */
	@Override
	protected boolean isVmRecoveryFinishedJobStateInfo(final JobStateInfo jobState) {
		return jobState instanceof VmRecoveryFinishedJobStateInfo;
	}

	/**
	 * Only prepares the request and runs nothing. The progress, custom-state and stop listeners
	 * pass through unchanged, and any failure from savepoint selection or the availability check
	 * propagates as an exception.
	 */
	public ExecuteJobRequest preparePluginCall(EventConstants.ACTIVITY activity,
			DateTime startTime,
			JobExecution jobExecution,
			SourceObject sourceObject,
			VirtualMachine sourceItem,
			String savePointVid,
			String targetName,
			VirtualMachine sourceItemOfReplicationJob,
			boolean isNetworkTestMode,
			JobProgressListener progressListener,
			JobCustomStateListener customStateListener,
			JobStopListener stopListener) throws Exception {
		// Both parameters are replaced by the returned instances, so all later reads, such as
		// getJob and getCustomState, use the reattached objects.
		sourceObject = gr.reattach(sourceObject);
		jobExecution = gr.reattach(jobExecution);

		Job job = jobExecution.getJob();

		VmRecoveryJobImpl pluginJob = new VmRecoveryJobImpl();

		// source
		HypervDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
		HypervHost sourceHost = sourceItem.getHost();
		HypervHypervisorHostInfo sourceHostInfo = hypervPluginDtoHelperService.toPluginType(sourceDi, sourceHost, gr);
		// select savepoint to recover from
		Pair<String, Long> spInfo = InventoryTypeService.fromVid(savePointVid);
		// fromVid may return null, and then a null savepoint id is passed so that selectSavepoint
		// makes the choice itself. Otherwise the Long half of the pair is used.
		SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
		// This check must come before the request is built, because setSourceSavepointIdentifier
		// reads the selected savepoint's UUID.
		failIfSelectedRecoveryPointUnavailable(job, sourceItem, savePointVid, spSelectionResult);

		// vnic mapping
		Map<String, String> vnicMapping = Collections.emptyMap();
		// The mapping is built only in ALWAYS mode and only when a replication source VM is given.
		// In every other case the plugin receives an empty mapping.
		if (JobOptions.NETWORK_MAPPING_MODE.ALWAYS.equals(job.getJobOptions().getNetworkMappingMode())) {
			if (sourceItemOfReplicationJob != null) { // for processing failover job, sourceItemOfReplicationJob should be filled
				// Networks on the source host are the candidate targets for the mapping.
				List<Network> availableTargetNetworks = networkService.getByHost(sourceHost);

				// Test mode selects the separate test-mode mapping routine. Both routines take the
				// same arguments.
				if (isNetworkTestMode) {
					vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJobInTestMode(job.getJobOptions(),
							sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
				} else {
					vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForFailoverJob(job.getJobOptions(),
							sourceItemOfReplicationJob, sourceObject, mappingResolver, availableTargetNetworks);
				}
			}
		}
		VmRecoveryMappingInfo mappingInfo = new VmRecoveryMappingInfo(vnicMapping);

		// build request
		DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
		// The start time is converted to the job's time zone once, and that same value is both set
		// and formatted in English. Each call gets a fresh random UUID. The recovered VM is left
		// powered off and its MAC addresses are not regenerated.
		pluginJob.setName(job.getName())
				.setUuid(UUID.randomUUID().toString())
				.setJobStartDate(jobStart)
				.setSourceHostInfo(sourceHostInfo)
				.setSourceVm(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
				.setMappingInfo(mappingInfo)
				.setTargetVmName(targetName)
				.setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
				.setLastSavepointUuid(sourceItem.getLastSavepointUuid())
				.setPowerVmOn(false)
				.setGenerateMac(false)
				.setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()));

		// Carries the source object's custom state into the plugin job.
		pluginJob.setCustomState(sourceObject.getCustomState());

		// The same system account backs the volatile-object listener, the event listener and the
		// lock service.
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		// Scoped to the job, the source discovery item and the source host. The remaining slots
		// are passed as null.
		HypervJobVolatileObjectListener vol = new HypervJobVolatileObjectListener(volatileObjectService,
				gr,
				runAsService,
				accountInfo,
				job,
				sourceDi,
				null,
				null,
				null,
				sourceHost,
				null,
				null,
				null,
				activity);

		// event listener
		PluginEventListener jel = new HypervJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
				activity,
				integrationLocatorService,
				alerter,
				accountInfo,
				job,
				jobExecution,
				sourceObject,
				null,
				null,
				targetName,
				null,
				null);

		// Locks taken through this service are owned by the job and tagged with the
		// recovery-job-run reason.
		PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
				LockOwner.create(job), LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN, accountInfo);

		// Combines the plugin job, the caller's three listeners, the two listeners built here and
		// the lock service into one request.
		return new ExecuteJobRequest().setJob(pluginJob)
				.setJobProgressListener(progressListener)
				.setCustomStateListener(customStateListener)
				.setJobVolatileObjectListener(vol)
				.setJobStopListener(stopListener)
				.setJobEventListener(jel)
				.setLockService(pluginLockService);
	}
}
