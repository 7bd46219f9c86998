package com.company.product.hypervisors.hyperv.discovery.core.services.snapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.volatiles.HypervVolatileObjectServiceIntegration;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Snapshots (checkpoints) of Hyper-V virtual machines. A snapshot taken by the product is named by
 * its snapshot id, so it can be found again by that id; the description goes into its notes.
 */
@Service("HypervSnapshotService")
public class SnapshotService {

    /**
     * Msvm_VirtualSystemSnapshotService snapshot type of a full snapshot.
     */
    private static final int FULL_SNAPSHOT = 2;

    /**
     * Return value of a WMI method that completed at once.
     */
    private static final int COMPLETED = 0;

    /**
     * Return value of a WMI method that started a job which completes on its own.
     */
    private static final int JOB_STARTED = 4096;

    @Autowired
    private GenericResolver gr;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Takes a full snapshot of the VM, names it by snapshotId and returns its instance id.
     */
    public String create(VirtualMachine vm, String snapshotId, String snapshotDescription, HypervService hypervService) throws HypervException {
        Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);
        Msvm_VirtualSystemSettingData snapshot = hypervService.getVirtualSystemSnapshotService()
                .createSnapshot(hypervVm.getInstanceId(), FULL_SNAPSHOT);

        snapshot.setElementName(snapshotId);
        snapshot.setNotes(snapshotDescription == null ? null : new String[] { snapshotDescription });
        checkResult(hypervService.getVirtualSystemManagementService().modifySystemSettings(snapshot),
                "rename snapshot of " + vm.getName());

        alerter.l7info("hyperv.services.vm.snapshot.created", snapshotId, vm.getName());
        return snapshot.getInstanceID();
    }

    /**
     * The instance id of the VM's snapshot named snapshotId, or null when the VM has none.
     */
    public String getSnapshotInstanceIdBySnapshotId(VirtualMachine vm, String snapshotId, HypervService hypervService) throws HypervException {
        Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm, hypervService);
        for (Msvm_VirtualSystemSettingData snapshot : hypervVm.getSnapshots()) {
            if (snapshotId.equals(snapshot.getElementName())) {
                return snapshot.getInstanceID();
            }
        }
        return null;
    }

    /**
     * Applies the snapshot to the VM.
     */
    public void revert(VirtualMachine vm, String snapshotInstanceId, HypervService hypervService) throws HypervException {
        checkResult(hypervService.getVirtualSystemSnapshotService().applySnapshot(InstanceId.fromInstanceId(snapshotInstanceId)),
                "revert " + vm.getName() + " to snapshot " + snapshotInstanceId);
        alerter.l7info("hyperv.services.vm.snapshot.reverted", snapshotInstanceId, vm.getName());
    }

    public void removeSnapshot(HypervService hypervService, String vmName, String snapshotInstanceId) throws HypervException {
        checkResult(hypervService.getVirtualSystemSnapshotService().destroySnapshot(InstanceId.fromInstanceId(snapshotInstanceId)),
                "remove snapshot " + snapshotInstanceId + " of " + vmName);
        alerter.l7info("hyperv.services.vm.snapshot.removed", snapshotInstanceId, vmName);
    }

    /**
     * Looks the saved VM up on its host and checks its snapshots.
     */
    public void update(VirtualMachine vm) throws HypervDiscoveryServiceException {
        try {
            discoverSnapshots(vm, HypervUtils.createVm(gr, vm));
        } catch (HypervDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Snapshots the product recorded for the VM but that are no longer on it, e.g. removed by hand
     * in Hyper-V Manager, are reported as removed so that nobody tries to remove them again.
     */
    public void discoverSnapshots(VirtualMachine vm, Msvm_ComputerSystem hypervVm) throws HypervDiscoveryServiceException {
        try {
            Set<String> present = new HashSet<>();
            for (Msvm_VirtualSystemSettingData snapshot : hypervVm.getSnapshots()) {
                present.add(snapshot.getElementName());
            }

            List<VolatileObject> recorded = volatileObjectService.getVolatileObjects(
                    CommonConstants.HvType.HYPERV, HypervConstants.TYPE.HYPERV_SNAPSHOT, HypervConstants.TYPE.HYPERV_VM);
            for (VolatileObject vo : recorded) {
                if (!vm.getUuid().equals(vo.getParentId()) || present.contains(vo.getObjectId())) {
                    continue;
                }
                alerter.l7info("hyperv.services.vm.snapshot.gone", vo.getObjectId(), vm.getName());
                volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                        .setHvType(CommonConstants.HvType.HYPERV)
                        .setIntegrationObjectType(HypervVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                        .setParentType(HypervConstants.TYPE.HYPERV_VM)
                        .setParentIdentifier(vm.getUuid())
                        .setObjectType(HypervConstants.TYPE.HYPERV_SNAPSHOT)
                        .setObjectIdentifier(vo.getObjectId()));
            }
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private static void checkResult(int result, String action) throws HypervException {
        if (result != COMPLETED && result != JOB_STARTED) {
            throw new HypervException("Failed to " + action + ", return value " + result);
        }
    }
}
