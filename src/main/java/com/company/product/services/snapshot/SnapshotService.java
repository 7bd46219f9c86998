package com.company.product.services.snapshot;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest.SNAPSHOT_ACTION;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for hypervisor snapshot actions
 */

@Service
public class SnapshotService {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;
    
    /**
     * Create snapshot of virtual machine
     *
     * @param vm the vm the snapshot should be made from
     * @return response
     * @throws HypervisorDiscoveryServiceException
     */
    public DoVmSnapshotActionResponse createSnapshot(VirtualMachine vm) throws HypervisorDiscoveryServiceException {

        // A non-null name from the hypervisor type is used as the snapshot id as is; null falls
        // back to a localized id built from the timestamp.
        String snapshotName = hypervisorDiscoveryService.getSnapshotName(vm.getHvType());
        // One timestamp feeds both the id and the description, so they always carry the same time.
        String timestamp = LocaleUtils.toStringEnglish(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat10());
        // use the hypervisor's snapshot name if it defines one, otherwise a timestamp based id
        String snapshotId = snapshotName == null ? createSnapshotId(timestamp) : snapshotName;
        String snapshotDescription = createSnapshotDescription(timestamp);

        // register the snapshotId as volatile object to avoid duplicate ids;
        // its removal is reported again if the snapshot could not be created
        doSnapshotAction(SNAPSHOT_ACTION.CREATE_VOLATILE_OBJECT, vm, snapshotId);

        // Only the create request carries a description; the other actions go through
        // doSnapshotAction without one.
        DoVmSnapshotActionRequest createSnapshotRequest = new DoVmSnapshotActionRequest(SNAPSHOT_ACTION.CREATE, vm,
                snapshotId, snapshotDescription);

        DoVmSnapshotActionResponse response = hypervisorDiscoveryService.doSnapshotAction(createSnapshotRequest);

        // Only a failed response reports the id's removal; an exception from the create call
        // propagates before this and skips it.
        if (response.isFailed()) {
            doSnapshotAction(SNAPSHOT_ACTION.REPORT_VOLATILE_OBJECT_REMOVAL, vm, snapshotId);
        }

        return response;
    }

    /**
     * Delete a snapshot
     *
     * @param vm the vm the snapshot is part of
     * @param snapshotId the snapshot name or id
     * @return response
     * @throws HypervisorDiscoveryServiceException
     */
    public DoVmSnapshotActionResponse destroySnapshot(VirtualMachine vm,
                                                      String snapshotId) throws HypervisorDiscoveryServiceException {

        DoVmSnapshotActionResponse response = doSnapshotAction(SNAPSHOT_ACTION.DESTROY, vm, snapshotId);

        // The removal is reported after the destroy call whatever its response says; only an
        // exception from the destroy skips it.
        doSnapshotAction(SNAPSHOT_ACTION.REPORT_VOLATILE_OBJECT_REMOVAL, vm, snapshotId);

        return response;
    }

    /**
     * Revert to snapshot
     *
     * @param vm the vm
     * @param snapshotId the snapshot image id
     * @return response
     * @throws HypervisorDiscoveryServiceException
     */
    public DoVmSnapshotActionResponse revertToSnapshot(VirtualMachine vm,
                                                       String snapshotId) throws HypervisorDiscoveryServiceException {

        // ensure vm is powered off before the revert
        if (vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
            // Only ON triggers a power-off; the result of the power change is not checked before
            // the revert is sent.
            hypervisorDiscoveryService.changeVmPowerState(
                    new ChangeVmPowerStateRequest(vm, false));
        }

        return doSnapshotAction(SNAPSHOT_ACTION.REVERT, vm, snapshotId);
    }


    /**
     * Create snapshot id (name)
     *
     * @param timestamp the timestamp
     * @return id
     */
    private String createSnapshotId(String timestamp) {
        // The timestamp is the only argument of the id format.
        return Lang.get("services.jobrunner.so.rollback.snapshot.id.format", timestamp);
    }

    /**
     * Create snapshot description
     *
     * @param timestamp the timestamp
     * @return description
     */
    private String createSnapshotDescription(String timestamp) {
        // Argument order follows the format's placeholders: creator name first, timestamp second.
        return Lang.get("services.jobrunner.so.rollback.snapshot.description.format", 
            BrandingResolver.getApplicationCreatedByName(), // 1
            timestamp                                       // 2
        );
    }

    /**
     * Make a snapshot request with given parameters
     *
     * @param action action to perform
     * @param vm the vm affected
     * @param snapshotId id of snapshot
     * @return response
     * @throws HypervisorDiscoveryServiceException 
     */
    private DoVmSnapshotActionResponse doSnapshotAction(SNAPSHOT_ACTION action, VirtualMachine vm,
                                                        String snapshotId) throws HypervisorDiscoveryServiceException {

        DoVmSnapshotActionRequest snapshotRequest = new DoVmSnapshotActionRequest(action, vm, snapshotId);

        return hypervisorDiscoveryService.doSnapshotAction(snapshotRequest);
    }
}
