package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualSCSIController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the virtual disks of a VM as vSphere reports them, and judges from them whether the VM
 * can be processed.
 */
@Service("VmwareVirtualDiskService")
public class VirtualDiskService {

    /**
     * Disks above 2 TB (in KB) need ESXi 5.5 or newer to be processed.
     */
    private static final long MAX_DISK_SIZE_BELOW_55_KB = 2L * 1024L * 1024L * 1024L - 512L;
    private static final String MIN_VERSION_FOR_LARGE_DISKS = "5.5";
    private static final String PMEM_DATASTORE_TYPE = "PMEM";

    @Autowired
    private GenericResolver gr;

    /**
     * Creates, updates and removes the VM's disks so that they match the devices reported, each
     * found by its device key.
     *
     * @param dc             the datacenter whose datastores the disks are on
     * @param layoutEx       the VM's file layout, for the space each disk takes; may be null
     * @param hostVersion    the ESXi version of the VM's host
     * @param controllers    every controller of the VM, by device key
     * @param scsiControllers the SCSI controllers of the VM, by device key
     */
    public UpdateVmDisksResponse update(Datacenter dc, VirtualMachine vm, VirtualMachineFileLayoutEx layoutEx,
            List<com.vmware.vim25.VirtualDisk> disks, String hostVersion, Map<Integer, VirtualController> controllers,
            Map<Integer, VirtualSCSIController> scsiControllers) throws VirtualDiskServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            Map<Integer, VirtualDisk> existing = new HashMap<>();
            for (VirtualDisk disk : vm.getVirtualDisks()) {
                existing.put(disk.getIdentifier(), disk);
            }
            Map<Integer, Integer> scsiBusByKey = scsiBusNumbers(scsiControllers);
            boolean largeDisksSupported = hostVersion == null
                    || VersionComparator.compare(hostVersion, MIN_VERSION_FOR_LARGE_DISKS, 2) >= 0;

            Set<Integer> reported = new HashSet<>();
            int unsupportedIndependent = 0;
            int unsupportedTooLarge = 0;
            boolean onPmem = false;
            for (com.vmware.vim25.VirtualDisk device : disks) {
                reported.add(device.getKey());
                VirtualDisk disk = existing.get(device.getKey());
                if (disk == null) {
                    disk = new VirtualDisk().setInstalledInVm(vm).setIdentifier(device.getKey());
                    vm.getVirtualDisks().add(disk);
                }
                fill(disk, device, dc, layoutEx, controllers, scsiBusByKey);

                VirtualDisk.SUPPORTED_STATE state = VirtualDisk.SUPPORTED_STATE.SUPPORTED;
                if (isIndependentOrPhysicalRdm(device.getBacking())) {
                    state = VirtualDisk.SUPPORTED_STATE.INDEPENDENT_OR_RDM_PHYSICAL;
                    unsupportedIndependent++;
                } else if (!largeDisksSupported && device.getCapacityInKB() > MAX_DISK_SIZE_BELOW_55_KB) {
                    state = VirtualDisk.SUPPORTED_STATE.TOO_LARGE_AND_LOW_HOST_VERSION;
                    unsupportedTooLarge++;
                }
                if (disk.getDatastore() != null && PMEM_DATASTORE_TYPE.equalsIgnoreCase(disk.getDatastore().getType())) {
                    onPmem = true;
                }
                disk.setSupportedState(state)
                        .setValid(true)
                        .setUpdated(now);
                disk.setCondition(Hierarchical.CONDITION.NORMAL);
            }
            vm.getVirtualDisks().removeIf(disk -> !reported.contains(disk.getIdentifier()));

            return new UpdateVmDisksResponse(judge(disks.size(), unsupportedIndependent, unsupportedTooLarge, onPmem),
                    warn(disks.size(), unsupportedIndependent, unsupportedTooLarge));
        } catch (Throwable t) {
            throw new VirtualDiskServiceException(t);
        }
    }

    private void fill(VirtualDisk disk, com.vmware.vim25.VirtualDisk device, Datacenter dc, VirtualMachineFileLayoutEx layoutEx,
            Map<Integer, VirtualController> controllers, Map<Integer, Integer> scsiBusByKey) {
        String label = device.getDeviceInfo() != null ? device.getDeviceInfo().getLabel() : null;
        disk.setName(label != null ? label : "Hard disk " + device.getKey())
                .setCapacityInKb(device.getCapacityInKB())
                .setAllocatedInKb(allocatedInKb(layoutEx, device.getKey()));

        VirtualDeviceBackingInfo backing = device.getBacking();
        if (backing instanceof VirtualDeviceFileBackingInfo) {
            VirtualDeviceFileBackingInfo fileBacking = (VirtualDeviceFileBackingInfo) backing;
            disk.setFileName(fileBacking.getFileName());
            disk.setDatastore(fileBacking.getDatastore() == null ? null
                    : gr.getSingleByAttribute(Datastore.class, null, "datacenter", dc, "morId", fileBacking.getDatastore().getValue()));
        }
        disk.setType(backing instanceof VirtualDiskFlatVer2BackingInfo || backing == null
                ? VirtualDisk.TYPE.FLAT
                : backing instanceof VirtualDeviceFileBackingInfo ? VirtualDisk.TYPE.RDM_VIRTUAL : VirtualDisk.TYPE.RDM_PHYSICAL);

        VirtualController controller = device.getControllerKey() == null ? null : controllers.get(device.getControllerKey());
        String controllerName = controller == null || controller.getDeviceInfo() == null ? null : controller.getDeviceInfo().getLabel();
        disk.setControllerName(controllerName)
                .setIde(controllerName != null && controllerName.toUpperCase(Locale.ROOT).startsWith("IDE"));
        Integer bus = device.getControllerKey() == null ? null : scsiBusByKey.get(device.getControllerKey());
        disk.setScsiId(bus == null || device.getUnitNumber() == null ? null : bus + ":" + device.getUnitNumber());

        boolean ioFilter = false;
        if (device.getIofilter() != null) {
            for (String filter : device.getIofilter()) {
                ioFilter |= IoFilterServiceUtils.isProductFilter(filter);
            }
        }
        disk.setIoFilter(ioFilter);
    }

    /**
     * The SCSI bus number of each SCSI controller, by device key, as the controller reports it.
     */
    private static Map<Integer, Integer> scsiBusNumbers(Map<Integer, VirtualSCSIController> scsiControllers) {
        Map<Integer, Integer> busByKey = new HashMap<>();
        if (scsiControllers == null) {
            return busByKey;
        }
        List<Integer> keys = new ArrayList<>(scsiControllers.keySet());
        keys.sort(Integer::compare);
        for (int i = 0; i < keys.size(); i++) {
            busByKey.put(keys.get(i), scsiControllers.get(keys.get(i)).getBusNumber());
        }
        return busByKey;
    }

    /**
     * Independent disks and physical-mode raw device mappings are left out of snapshots, so they
     * cannot be processed.
     */
    private static boolean isIndependentOrPhysicalRdm(VirtualDeviceBackingInfo backing) {
        if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            String mode = ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode();
            return mode != null && mode.toLowerCase(Locale.ROOT).startsWith("independent");
        }
        return backing != null && !(backing instanceof VirtualDeviceFileBackingInfo);
    }

    /**
     * The space the files of the disk's chain take, in KB; null without a layout.
     */
    private static Long allocatedInKb(VirtualMachineFileLayoutEx layoutEx, int diskKey) {
        if (layoutEx == null || layoutEx.getDisk() == null || layoutEx.getFile() == null) {
            return null;
        }
        Map<Integer, Long> sizeByFileKey = new HashMap<>();
        for (VirtualMachineFileLayoutExFileInfo file : layoutEx.getFile()) {
            sizeByFileKey.put(file.getKey(), file.getSize());
        }
        for (VirtualMachineFileLayoutExDiskLayout diskLayout : layoutEx.getDisk()) {
            if (diskLayout.getKey() != diskKey || diskLayout.getChain() == null) {
                continue;
            }
            long bytes = 0;
            for (VirtualMachineFileLayoutExDiskUnit unit : diskLayout.getChain()) {
                if (unit.getFileKey() != null) {
                    for (int fileKey : unit.getFileKey()) {
                        bytes += sizeByFileKey.getOrDefault(fileKey, 0L);
                    }
                }
            }
            return bytes / 1024L;
        }
        return null;
    }

    private static UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED judge(int total, int independent, int tooLarge, boolean onPmem) {
        if (onPmem) {
            return UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.ONE_DISK_AT_PMEM_DATASTORE;
        }
        if (total > 0 && independent == total) {
            return UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.ALL_INDEPENDENT_OR_RDM_PHYSICAL;
        }
        if (total > 0 && independent + tooLarge == total) {
            return UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.ALL_TOO_LARGE_AND_LOW_HOST_VERSION;
        }
        return UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.SUPPORTED;
    }

    private static UpdateVmDisksResponse.VM_DISKS_WARNING warn(int total, int independent, int tooLarge) {
        if (independent + tooLarge >= total) {
            return UpdateVmDisksResponse.VM_DISKS_WARNING.NONE;
        }
        if (independent > 0) {
            return UpdateVmDisksResponse.VM_DISKS_WARNING.INDEPENDENT_OR_RDM_PHYSICAL;
        }
        return tooLarge > 0 ? UpdateVmDisksResponse.VM_DISKS_WARNING.TOO_LARGE_AND_LOW_HOST_VERSION
                : UpdateVmDisksResponse.VM_DISKS_WARNING.NONE;
    }
}
