package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.MergeVmDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the VMs of vApps as their vCenter reports them, and removes them.
 */
@Service("VcloudVirtualMachineService")
public class VirtualMachineService {

    private static final String VAPP = "vapp";

    @Autowired
    private GenericResolver gr;

    /**
     * Removes every VM of the vApp, with its disks.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeAllByVapp(Vapp vapp) {
        Vapp local = gr.reattach(vapp);
        if (local == null) {
            return;
        }
        for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, VAPP, local)) {
            gr.remove(vm);
        }
    }

    /**
     * Stores the VM that vCenter reports: the VM with that managed object id in the vApp that the
     * context gives for it is updated, or created there. Disks follow the VM's hardware: new ones
     * are added, changed ones updated and missing ones removed. The VM is marked NORMAL.
     *
     * @return the stored VM, null when the context knows no vApp for the VM
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VirtualMachine discover(DiscoverVmRequest request) {
        com.vmware.vim25.mo.VirtualMachine vmwareVm = request.getVmwareVm();
        String morId = vmwareVm.getMOR().getValue();
        Vapp vapp = findVapp(request.getContext(), morId);
        if (vapp == null) {
            return null;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        VirtualMachine vm = gr.getSingleByAttribute(VirtualMachine.class, null, "morId", morId, VAPP, vapp);
        if (vm == null) {
            vm = new VirtualMachine().setVapp(vapp).setMorId(morId).setIsReplica(false).setSupported(true).setAdded(now);
        }

        VirtualMachineConfigInfo config = vmwareVm.getConfig();
        vm.setName(vmwareVm.getName());
        if (config != null) {
            vm.setInstanceUuid(config.getInstanceUuid())
                    .setGuestId(config.getGuestId())
                    .setTemplate(config.isTemplate())
                    .setCbtEnabled(Boolean.TRUE.equals(config.isChangeTrackingEnabled()))
                    .setHwVersion(VcloudUtils.extractHwVersion(config.getVersion()));
            VirtualHardware hardware = config.getHardware();
            if (hardware != null) {
                vm.setCoreCount(hardware.getNumCPU()).setMemorySize((long) hardware.getMemoryMB());
                mergeDisks(vm, hardware.getDevice(), now);
            }
        }
        VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
        vm.setPowerState(toPowerState(runtime == null ? null : runtime.getPowerState()));
        vm.setDeployed(Boolean.TRUE);
        vm.setUpdated(now);
        vm.setCondition(Hierarchical.CONDITION.NORMAL);
        return gr.save(vm);
    }

    private Vapp findVapp(DiscoveryContext context, String morId) {
        if (context instanceof MergeVmDiscoveryContext) {
            Vapp vapp = ((MergeVmDiscoveryContext) context).getVmToVappMap().get(morId);
            return vapp == null ? null : gr.reattach(vapp);
        }
        VirtualMachine stored = gr.getSingleByAttribute(VirtualMachine.class, null, "morId", morId);
        return stored == null ? null : stored.getVapp();
    }

    /**
     * Brings the VM's disks in line with the disk devices; the size of the VM is the sum of their
     * capacities.
     */
    private static void mergeDisks(VirtualMachine vm, VirtualDevice[] devices, DateTime now) {
        Map<Integer, com.vmware.vim25.VirtualDisk> reported = new HashMap<>();
        if (devices != null) {
            for (VirtualDevice device : devices) {
                if (device instanceof com.vmware.vim25.VirtualDisk) {
                    reported.put(device.getKey(), (com.vmware.vim25.VirtualDisk) device);
                }
            }
        }

        List<VirtualDisk> disks = vm.getVirtualDisks();
        for (Iterator<VirtualDisk> it = disks.iterator(); it.hasNext();) {
            if (!reported.containsKey(it.next().getIdentifier())) {
                it.remove();
            }
        }

        long sizeInKb = 0;
        for (com.vmware.vim25.VirtualDisk device : reported.values()) {
            VirtualDisk disk = null;
            for (VirtualDisk stored : disks) {
                if (stored.getIdentifier() != null && stored.getIdentifier() == device.getKey()) {
                    disk = stored;
                    break;
                }
            }
            if (disk == null) {
                disk = new VirtualDisk().setInstalledInVm(vm).setIdentifier(device.getKey())
                        .setType(VirtualDisk.TYPE.FLAT).setSupportedState(VirtualDisk.SUPPORTED_STATE.SUPPORTED);
                disks.add(disk);
            }
            long capacity = device.getCapacityInKB();
            disk.setName(device.getDeviceInfo() != null ? device.getDeviceInfo().getLabel() : "Hard disk " + device.getKey())
                    .setCapacityInKb(capacity)
                    .setStorageProfile(vm.getStorageProfile())
                    .setValid(true)
                    .setUpdated(now);
            sizeInKb += capacity;
        }
        vm.setSize(sizeInKb * 1024L);
    }

    private static VmSummaryProvider.POWER_STATE toPowerState(VirtualMachinePowerState powerState) {
        if (powerState == null) {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        switch (powerState) {
        case POWERED_ON:
            return VmSummaryProvider.POWER_STATE.ON;
        case POWERED_OFF:
            return VmSummaryProvider.POWER_STATE.OFF;
        case SUSPENDED:
            return VmSummaryProvider.POWER_STATE.SUSPENDED;
        default:
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
    }
}
