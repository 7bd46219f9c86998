package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CollectDisksResponse;
import com.company.product.services.core.dao.GenericResolver;

import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the disks of a VM as Prism reports them and merges them into the VM's stored disks. CD-ROM
 * drives are left out; a disk on a volume group is kept but makes the VM unsupported.
 */
@Service("NutanixVirtualDiskService")
public class VirtualDiskService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private StorageContainerService storageContainerService;

    /**
     * The disks of the VM, not yet stored; each is tied to its storage container when the
     * inventory knows it.
     */
    public CollectDisksResponse collect(GetDtoUhuraVmConfigDTO nutanixVm, NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            CollectDisksResponse response = new CollectDisksResponse();
            if (nutanixVm.getVmDiskInfo() == null) {
                return response;
            }
            List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(discoveryItem);
            for (GetDtoUhuraVmDiskInfoDTO diskInfo : nutanixVm.getVmDiskInfo()) {
                if (Boolean.TRUE.equals(diskInfo.getIsCdrom()) || diskInfo.getDiskAddress() == null) {
                    continue;
                }
                boolean onVolumeGroup = diskInfo.getVolumeGroupUuid() != null;
                if (onVolumeGroup) {
                    response.setVmDisksSupported(false);
                }
                long capacityInKb = diskInfo.getSize() == null ? 0L : diskInfo.getSize() / 1024L;
                VirtualDisk disk = new VirtualDisk()
                        .setName(diskInfo.getDiskAddress().getDiskLabel())
                        .setUuid(diskInfo.getDiskAddress().getVmdiskUuid())
                        .setCapacityInKb(capacityInKb)
                        .setAllocatedInKb(capacityInKb)
                        .setShared(Boolean.TRUE.equals(diskInfo.getShared()))
                        .setOnVolumeGroup(onVolumeGroup)
                        .setValid(!onVolumeGroup)
                        .setStorageContainer(findStorageContainer(clusters, diskInfo.getStorageContainerUuid()));
                response.getDiskList().add(disk);
            }
            return response;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Makes the stored disks of the VM those given: disks already stored (by uuid) take the new
     * values, new ones are added and the others removed. Runs in the caller's transaction.
     */
    public void update(VirtualMachine vm, List<VirtualDisk> disks, DateTime timestamp) throws NutanixDiscoveryServiceException {
        try {
            if (vm.getVirtualDisks() == null) {
                vm.setVirtualDisks(new ArrayList<>());
            }
            Map<String, VirtualDisk> stored = new HashMap<>();
            for (VirtualDisk disk : vm.getVirtualDisks()) {
                stored.put(disk.getUuid(), disk);
            }
            List<VirtualDisk> result = new ArrayList<>(disks.size());
            for (VirtualDisk disk : disks) {
                VirtualDisk target = stored.remove(disk.getUuid());
                if (target == null) {
                    target = disk;
                } else {
                    target.updateItem(disk);
                    target.setStorageContainer(disk.getStorageContainer());
                }
                target.setInstalledInVm(vm).setUpdated(timestamp);
                result.add(target);
            }
            // With orphan removal, the disks left out of the list are deleted on flush.
            vm.getVirtualDisks().clear();
            vm.getVirtualDisks().addAll(result);
            for (VirtualDisk disk : result) {
                gr.save(disk);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private StorageContainer findStorageContainer(List<NutanixCluster> clusters, String uuid) throws NutanixDiscoveryServiceException {
        if (uuid == null) {
            return null;
        }
        for (NutanixCluster cluster : clusters) {
            List<StorageContainer> containers = storageContainerService.getByUuid(cluster, uuid);
            if (!containers.isEmpty()) {
                return containers.getFirst();
            }
        }
        return null;
    }
}
