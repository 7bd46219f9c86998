package com.company.product.hypervisors.proxmox.ict.operation;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Proxmox checks of the source objects of a job: the source VM, its storages and disks, the
 * repository or backup object, and the target storages. New disks of a source VM are handed to
 * the apply operation as {@link VmNewDiskAddedAlarm} modifications.
 */
@Component(value = "ProxmoxCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

	@Autowired
	private VolatileObjectService volatileObjectService;

	@Override
	protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
		try {
			RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
			Identifiable sourceObjectParent = request.getSourceObjectParent();
			// The objects of a site recovery action are followed by the apply operation alone.
			if (!(sourceObjectParent instanceof Job)) {
				return response;
			}
			Job job = (Job) sourceObjectParent;
			IctService.REASON reason = request.getReason();
			EventConstants.ACTIVITY activity = request.getActivity();
			SourceObject sourceObject = request.getSourceObject();
			List<CheckResult> checkResultList;
			switch (job.getType()) {
				case BACKUP:
					checkResultList = CollectionUtils.arl(
						updateSourceItem(toCheckRequest(request), response),
						checkSourceVm(reason, response, job, sourceObject),
						checkNewDisks(reason, activity, response, job, sourceObject),
						checkBackup(reason, activity, response, sourceObject, job),
						checkStorage(reason, activity, response, job, sourceObject, true),
						checkUnsupportedProtectionAlarm(reason, activity, response, job, sourceObject)
					);
					break;
				case REPLICATION:
					if (jobService.isReplicationFromBackup(job)) {
						checkResultList = CollectionUtils.arl(
							updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
							checkRecovery(reason, activity, response, sourceObject, job),
							checkStorage(reason, activity, response, job, sourceObject, false)
						);
					} else {
						checkResultList = CollectionUtils.arl(
							updateSourceItem(toCheckRequest(request), response),
							checkSourceVm(reason, response, job, sourceObject),
							checkNewDisks(reason, activity, response, job, sourceObject),
							checkStorage(reason, activity, response, job, sourceObject, true),
							checkStorage(reason, activity, response, job, sourceObject, false),
							checkUnsupportedProtectionAlarm(reason, activity, response, job, sourceObject)
						);
					}
					break;
				case FLASH_BOOT:
				case RECOVERY_VMS:
					checkResultList = CollectionUtils.arl(
						updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
						checkRecovery(reason, activity, response, sourceObject, job),
						checkStorage(reason, activity, response, job, sourceObject, false)
					);
					break;
				case RECOVERY_VMS_FROM_TAPE:
					checkResultList = CollectionUtils.arl(
						checkStorage(reason, activity, response, job, sourceObject, false)
					);
					break;
				case REPLICA_FAILOVER:
				case REPLICA_FAILBACK:
					// The source is the replica VM; its disks are not mapped by the job.
					checkResultList = CollectionUtils.arl(
						updateSourceItem(toCheckRequest(request), response)
					);
					break;
				default:
					throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
			}
			postprocessCheckResponse(response, checkResultList);
			return response;
		} catch (Throwable t) {
			throw new IctServiceException(t);
		}
	}

	/**
	 * Reports each disk of the source VM that no mapping of the source object covers, for the apply
	 * operation to map; a disk whose identifier an existing mapping carries is reported as remapped
	 * to it. A job run applies no changes, so nothing is reported for it.
	 */
	private CheckResult checkNewDisks(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Job job, SourceObject sourceObject) throws Exception {
		Identifiable item = InventoryUtils.get(gr, sourceObject.getSourceVid());
		if (IctService.REASON.JOB_RUN.equals(reason) || !(item instanceof VirtualMachine)) {
			return CheckResult.neutral();
		}
		Set<String> mappedVids = new HashSet<>();
		for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
			mappedVids.add(mapping.getSourceVid());
		}
		for (VirtualDisk disk : ((VirtualMachine) item).getVirtualDisks()) {
			if (mappedVids.contains(InventoryTypeService.toVid(disk))) {
				continue;
			}
			ComponentMapping identifierMapping = findMappingByDiskIdentifier(sourceObject, disk.getDiskIdentifier());
			if (identifierMapping == null && ictOperationUtilityService.shouldSkipNewDisk()) {
				continue;
			}
			VmNewDiskAddedAlarm alarm = new VmNewDiskAddedAlarm(job, disk, item, eventRenderingService.describe(activity, job.getHvType()));
			if (identifierMapping != null) {
				alarm.setRemapped(true).setExistingMapping(identifierMapping);
			}
			response.addToModification(alarm);
		}
		return CheckResult.neutral();
	}

	private ComponentMapping findMappingByDiskIdentifier(SourceObject sourceObject, String diskIdentifier) {
		if (StringUtils.isBlank(diskIdentifier)) {
			return null;
		}
		for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
			if (!InventoryTypeService.isVirtualDisk(mapping.getSourceVid())) {
				continue;
			}
			Identifiable mappedDisk = InventoryUtils.get(gr, mapping.getSourceVid());
			if (diskIdentifier.equals(mapping.getSourceIdentifier())
					|| (mappedDisk instanceof VmVirtualDisk && diskIdentifier.equals(((VmVirtualDisk) mappedDisk).getDiskIdentifier()))) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Never changes run or retry. It only flags the response and logs a warning when snapshots,
	 * overlay files or VM states that the product made remain on the source VM.
	 */
	private CheckResult checkSourceVm(IctService.REASON reason, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
		if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
			Identifiable item = InventoryUtils.get(gr, sourceObject.getSourceVid());
			if (item instanceof VirtualMachine) {
				VirtualMachine sourceVm = (VirtualMachine) item;
				GetVolatileObjectsRequest voRequest = new GetVolatileObjectsRequest()
					.setParent(sourceVm)
					.setParentIdentifier(sourceVm.getUuid())
					.setObjectTypes(CollectionUtils.arl(new HasTypeId[]{ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT,
						ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE,
						ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN,
						ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED,
						ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON}));
				List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(voRequest);
				if (!voDump.isEmpty()) {
					Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
					response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT);
					alerter.l7warn(logPrefixOptions, "proxmox.services.job.ict.vm.volatiles", new Object[]{StringUtils.join(voDump, "\r\n")});
				}
			}
		}
		return new CheckResult(RunIctOnSourceObjectResponse.RUN.NEUTRAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
	}

	/**
	 * Fails a run whose source storages (those of the VM's disks) or target storages are not
	 * reachable while their parent is; every such storage raises an alarm.
	 */
	private CheckResult checkStorage(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, Job job, SourceObject sourceObject, boolean isSource) throws Exception {
		RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
		if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
			Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
			if (sourceItem != null) {
				Map<String, NotAvailableItemInfo> unavailableStorageMap = new HashMap<>();
				for (ProxmoxStorage storage : isSource ? collectSourceStorages(sourceItem) : collectTargetStorages(sourceObject)) {
					if (!storage.isAccessible() && storage.getParent() != null && storage.getParent().isAccessible()) {
						unavailableStorageMap.put(InventoryTypeService.toVid(storage), whatParentIsNotAccessible(storage));
					}
				}
				if (!unavailableStorageMap.isEmpty()) {
					run = RunIctOnSourceObjectResponse.RUN.FAIL;
					JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, job.getHvType());
					for (NotAvailableItemInfo info : unavailableStorageMap.values()) {
						alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(job, sourceItem, info, jobTypeDescriptor));
					}
				}
			}
		}
		return new CheckResult(run, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
	}

	private Set<ProxmoxStorage> collectSourceStorages(Identifiable sourceItem) {
		Set<ProxmoxStorage> storageSet = new HashSet<>();
		if (sourceItem instanceof VirtualMachine) {
			for (VirtualDisk disk : ((VirtualMachine) sourceItem).getVirtualDisks()) {
				if (disk.getStorage() != null) {
					storageSet.add(disk.getStorage());
				}
			}
		}
		return storageSet;
	}

	/**
	 * The default target storage and the targets of the mappings of existing disks.
	 */
	private Set<ProxmoxStorage> collectTargetStorages(SourceObject sourceObject) {
		Set<ProxmoxStorage> storageSet = new HashSet<>();
		addStorage(storageSet, sourceObject.getTargetStorageVid());
		for (ComponentMapping cm : sourceObject.getComponentMappings()) {
			if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && InventoryUtils.exists(gr, cm.getSourceVid())) {
				addStorage(storageSet, cm.getTargetVid());
			}
		}
		return storageSet;
	}

	private void addStorage(Set<ProxmoxStorage> storageSet, String vid) {
		Identifiable item = vid == null ? null : InventoryUtils.get(gr, vid);
		if (item instanceof ProxmoxStorage) {
			storageSet.add((ProxmoxStorage) item);
		}
	}

	@Override
	protected Class<? extends Enum> getValidTypeClass() {
		return ProxmoxConstants.TYPE.class;
	}

}
