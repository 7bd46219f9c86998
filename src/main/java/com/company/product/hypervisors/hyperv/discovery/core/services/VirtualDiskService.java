package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.model.Hierarchical;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import intel.management.wsman.core.model.hyperv.GetVirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

/**
 * Reads the disks of a Hyper-V VM into its stored virtual disks.
 */
@Service("HypervVirtualDiskService")
public class VirtualDiskService {
    /**
     * CIM resource type of a logical disk: a virtual hard disk file attached to the VM.
     */
    private static final int RESOURCE_TYPE_LOGICAL_DISK = 31;
    /**
     * CIM resource type of a disk drive; with the physical sub type, a pass-through disk.
     */
    private static final int RESOURCE_TYPE_DISK_DRIVE = 17;
    private static final String RESOURCE_SUB_TYPE_PHYSICAL_DISK = "Microsoft:Hyper-V:Physical Disk Drive";


    /**
     * Replaces the VM's disks with those the VM has now: a stored disk with the same file keeps its
     * row, disks no longer attached are dropped. Returns false when the VM has a pass-through disk
     * that the host's Hyper-V version cannot leave out of a backup.
     */
    public boolean update(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, VirtualMachine vm, DateTime timestamp) throws HypervException {
        if (vm.getVirtualDisks() == null) {
            vm.setVirtualDisks(new ArrayList<>());
        }
        List<VirtualDisk> found = new ArrayList<>();
        boolean supported = true;

        for (Msvm_StorageAllocationSettingData storage : hypervVm.getStorageAllocationSettingData()) {
            if (storage.getResourceType() == null || storage.getResourceType() != RESOURCE_TYPE_LOGICAL_DISK
                    || storage.getHostResource() == null || storage.getHostResource().length == 0) {
                continue;
            }
            String path = storage.getHostResource()[0];
            VirtualDisk disk = findOrCreate(vm, path);

            GetVirtualHardDiskSettingData settingData = hypervVm.getVirtualHardDiskSettingData(path);
            if (settingData.getReturnValue() == 0 && settingData.getSettingData() != null) {
                disk.setUuid(settingData.getSettingData().getInstanceID());
                if (settingData.getSettingData().getMaxInternalSize() != null) {
                    disk.setCapacityInKb(settingData.getSettingData().getMaxInternalSize().longValue() / 1024);
                }
            }
            disk.setName(storage.getElementName());
            disk.setType(VirtualDisk.TYPE.VIRTUAL);
            disk.setCondition(Hierarchical.CONDITION.NORMAL);
            found.add(disk);
        }

        for (CIM_ResourceAllocationSettingData resource : hypervVm.getAllResourceAllocationSettingData()) {
            if (resource.getResourceType() != null && resource.getResourceType() == RESOURCE_TYPE_DISK_DRIVE
                    && RESOURCE_SUB_TYPE_PHYSICAL_DISK.equals(resource.getResourceSubType())) {
                VirtualDisk disk = findOrCreate(vm, resource.getInstanceID());
                disk.setName(resource.getElementName());
                disk.setUuid(resource.getInstanceID());
                disk.setType(VirtualDisk.TYPE.PASS_THROUGH);
                disk.setCondition(Hierarchical.CONDITION.NORMAL);
                found.add(disk);

                if (!HypervUtils.canIgnorePhysicalDisk(vm.getHost().getVersion())) {
                    supported = false;
                }
            }
        }

        Iterator<VirtualDisk> stored = vm.getVirtualDisks().iterator();
        while (stored.hasNext()) {
            if (!found.contains(stored.next())) {
                stored.remove();
            }
        }
        for (VirtualDisk disk : found) {
            if (!vm.getVirtualDisks().contains(disk)) {
                vm.getVirtualDisks().add(disk);
            }
        }

        return supported;
    }

    private VirtualDisk findOrCreate(VirtualMachine vm, String fileName) {
        for (VirtualDisk disk : vm.getVirtualDisks()) {
            if (fileName.equalsIgnoreCase(disk.getFileName())) {
                return disk;
            }
        }
        return new VirtualDisk().setInstalledInVm(vm).setFileName(fileName);
    }
}
