package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the source objects of VMware jobs before and between runs: that the source VM is there,
 * what the product left on it, and that the datastores read from or written to are reachable.
 */
@Component(value = "VmwareCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            // the objects of a site recovery action are followed by the apply operation alone, as Proxmox's are
            if (!(sourceObjectParent instanceof Job)) {
                return response;
            }
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            List<CheckResult> checkResultList;
            switch (job.getType()) {
                case BACKUP:
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkSourceVm(request.getReason(), response, sourceObjectParent, request.getSourceObject()),
                            checkStorage(request.getReason(), request.getActivity(), response, sourceObjectParent, request.getSourceObject(), true));
                    break;
                case REPLICATION:
                case REAL_TIME_REPLICATION:
                    // a replication from backups has a backup, not a VM, as its source: it is checked as a recovery is
                    if (Boolean.TRUE.equals(job.getFromBackup())) {
                        checkResultList = CollectionUtils.arl(
                                checkStorage(request.getReason(), request.getActivity(), response, sourceObjectParent, request.getSourceObject(), false));
                        break;
                    }
                    checkResultList = CollectionUtils.arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkSourceVm(request.getReason(), response, sourceObjectParent, request.getSourceObject()),
                            checkStorage(request.getReason(), request.getActivity(), response, sourceObjectParent, request.getSourceObject(), true),
                            checkStorage(request.getReason(), request.getActivity(), response, sourceObjectParent, request.getSourceObject(), false));
                    break;
                default:
                    if (!job.isRecoveryJob()) {
                        throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                    }
                    checkResultList = CollectionUtils.arl(
                            checkStorage(request.getReason(), request.getActivity(), response, sourceObjectParent, request.getSourceObject(), false));
                    break;
            }
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Never changes run or retry; only flags the response and logs a warning when snapshots, disks
     * or sessions that the product made remain on the source VM.
     */
    private CheckResult checkSourceVm(IctService.REASON reason, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
            SourceObject sourceObject) throws Exception {
        if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable item = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (item instanceof VirtualMachine) {
                VirtualMachine sourceVm = (VirtualMachine) item;
                GetVolatileObjectsRequest voRequest = new GetVolatileObjectsRequest()
                        .setParent(sourceVm)
                        .setParentIdentifier(sourceVm.getMorId())
                        .setObjectTypes(CollectionUtils.arl(new HasTypeId[] { VmwareConstants.TYPE.VMWARE_SNAPSHOT }));
                List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(voRequest);
                if (!voDump.isEmpty()) {
                    Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
                    response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT);
                    alerter.l7warn(logPrefixOptions, "vmware.services.job.ict.vm.volatiles", new Object[] { StringUtils.join(voDump, "\r\n") });
                }
            }
        }
        return new CheckResult(RunIctOnSourceObjectResponse.RUN.NEUTRAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
    }

    /**
     * Fails a run whose source datastores (those of the VM's disks) or target datastores are not
     * reachable while their datacenter is; every such datastore raises an alarm.
     */
    private CheckResult checkStorage(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            Identifiable sourceObjectParent, SourceObject sourceObject, boolean isSource) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        if (IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                Map<String, NotAvailableItemInfo> unavailable = new LinkedHashMap<>();
                for (Datastore datastore : isSource ? sourceDatastores(sourceItem) : targetDatastores(sourceObject)) {
                    if (!datastore.isAccessible() && datastore.getParent() != null && datastore.getParent().isAccessible()) {
                        unavailable.put(InventoryTypeService.toVid(datastore), new NotAvailableItemInfo(datastore, datastore.getCondition()));
                    }
                }
                if (!unavailable.isEmpty()) {
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                    Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                    CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                    JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);
                    for (NotAvailableItemInfo info : unavailable.values()) {
                        alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(job, sourceItem, info, jobTypeDescriptor));
                    }
                }
            }
        }
        return new CheckResult(run, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
    }

    private List<Datastore> sourceDatastores(Identifiable sourceItem) {
        List<Datastore> datastores = new ArrayList<>();
        if (sourceItem instanceof VirtualMachine) {
            for (VirtualDisk disk : ((VirtualMachine) sourceItem).getVirtualDisks()) {
                if (disk.getDatastore() != null && !datastores.contains(disk.getDatastore())) {
                    datastores.add(disk.getDatastore());
                }
            }
        }
        return datastores;
    }

    /**
     * The default target storage and the targets of the disk mappings; a datastore cluster stands
     * for its datastores.
     */
    private List<Datastore> targetDatastores(SourceObject sourceObject) {
        List<Datastore> datastores = new ArrayList<>();
        addStorage(datastores, sourceObject.getTargetStorageVid());
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && InventoryUtils.exists(gr, cm.getSourceVid())) {
                addStorage(datastores, cm.getTargetVid());
            }
        }
        return datastores;
    }

    private void addStorage(List<Datastore> datastores, String vid) {
        Identifiable item = vid == null ? null : InventoryUtils.get(gr, vid);
        if (item instanceof Datastore) {
            if (!datastores.contains(item)) {
                datastores.add((Datastore) item);
            }
        } else if (item instanceof DatastoreCluster) {
            boolean anyAccessible = false;
            List<Datastore> members = gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster", item);
            for (Datastore member : members) {
                anyAccessible |= member.isAccessible();
            }
            // a datastore cluster is usable as long as one of its datastores is
            if (!anyAccessible) {
                for (Datastore member : members) {
                    if (!datastores.contains(member)) {
                        datastores.add(member);
                    }
                }
            }
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return VmwareConstants.TYPE.class;
    }
}
