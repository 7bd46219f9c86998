/*
 * Converts physical discovery model objects (machine groups, discovery items, machines, disks and
 * volumes) into inventory node DTOs through overloaded create methods. Each overload copies the
 * model's identifier, vid and name onto a new node. The machine overload also calls the disk and
 * volume overloads to nest children when extended info is requested. It looks up the machine's
 * transporter and proxy transporter through the injected host service and resolver. Lookup
 * failures are reported to the inherited alerter instead of being thrown, so a node is still
 * returned.
 */
package com.company.product.hypervisors.physical.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalDiskNode;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalMachineExtendedNodeInfo;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalMachineGroupNodeDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalMachineNodeDto;
import com.company.product.api.hypervisors.physical.inventory.model.PhysicalVolumeNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.ProxyTransporterNodeInfo;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PhysicalInventoryNodeFactory extends AbstractInventoryNodeFactory {

    @Autowired private PhysicalTransporterHostService physicalTransporterHostService;
    /**
     * Resolver handed to PhysicalUtils.getProxyTransporter to find a machine's proxy transporter
     * from its discovery item.
     */
    @Autowired private GenericResolver gr;

    /**
     * Builds the group node name from the group id alone via PhysicalUtils; the fillInExtendedInfo
     * flag has no effect here.
     */
    protected InventoryNode create(PhysicalMachineGroup group, boolean fillInExtendedInfo) {
        Long id = group.getId();
        PhysicalMachineGroupNodeDto node = new PhysicalMachineGroupNodeDto(id, PhysicalUtils.getMachineGroupName(id));
        node.setVid(InventoryTypeService.toVid(group));
        return node;
    }

    /**
     * The node's subtype is the string form of the discovery item's type; the fillInExtendedInfo
     * flag is ignored.
     */
    protected InventoryNode create(PhysicalDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new PhysicalDiscoveryItemNodeDto().setIdentifier(discoveryItem.getId())
                                                 .setVid(InventoryTypeService.toVid(discoveryItem))
                                                 .setSubType(discoveryItem.getType().toString())
                                                 .setAccessible(discoveryItem.isAccessible())
                                                 .setName(discoveryItem.getName());
    }

    /**
     * Builds a machine node from OS, memory, licence and transporter data, and adds nested disk
     * and volume nodes only when fillInExtendedInfo is true.
     */
    protected InventoryNode create(PhysicalMachine pm, boolean fillInExtendedInfo) {

        String transporterVid = null;
        // A failing transporter lookup is alerted and leaves transporterVid null. The machine node
        // is then built without a transporter link rather than aborting.
        try {
            TransporterHost transporterHost = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
            if (transporterHost != null) {
                transporterVid = InventoryTypeService.toVid(transporterHost);
            }
        } catch (PhysicalTransporterHostServiceException e) {
            alerter.error(e);
        }

        // Licensed unit identifiers are gathered into a set by LicensingUtils before being handed
        // to the DTO constructor.
        Set<String> lids = LicensingUtils.collectLidSet(pm.getLicensedUnitIdentifiers());

        PhysicalMachineNodeDto node = new PhysicalMachineNodeDto(pm.getOsName(),
                                                                 pm.getOsVersion(),
                                                                 pm.getMemorySize(),
                                                                 lids,
                                                                 pm.isWindowsPlatform(),
                                                                 pm.isPhysicalWorkstation(),
                                                                 pm.getOsType().name(),
                                                                 transporterVid,
                                                                 pm.hasClusterDisk(),
                                                                 PhysicalUtils.getProxyTransporterVid(pm));
        node.setOsDisplayVersion(pm.getOsDisplayVersion());

        node.setIdentifier(pm.getId())
            .setVid(InventoryTypeService.toVid(pm))
            .setName(pm.getName())
            .setSubType(InventoryTypeService.getSubType(pm))
            .setAccessible(pm.isAccessible());
        // In extended mode the total size is the sum of each disk's getSize(). For example, disks
        // of 100 and 250 give an info size of 350. Note that each disk node's allocated value
        // comes from a different getter, getCapacityInKb().
        if (fillInExtendedInfo) {
            long size = 0;
            PhysicalMachineExtendedNodeInfo info = new PhysicalMachineExtendedNodeInfo().setMemorySize(pm.getMemorySize());
            // The array length equals the disk list size, so index i in the loop addresses the
            // matching slot.
            PhysicalDiskNode[] disks = new PhysicalDiskNode[pm.getDisks().size()];
            info.setDisks(disks);
            List<Disk> physicalDisks = pm.getDisks();
            for (int i = 0; i < physicalDisks.size(); i++) {
                Disk disk = physicalDisks.get(i);
                // The cast holds because the Disk overload always returns a PhysicalDiskNode.
                // Passing false keeps the child conversion flat.
                disks[i] = (PhysicalDiskNode) create(disk, false);
                size += disk.getSize();
                // A volumes array is attached only when the disk has at least one volume. A null
                // or empty list leaves the disk node's volumes unset.
                if (disk.getVolumes() != null && disk.getVolumes().size() > 0) {
                    PhysicalVolumeNode[] volumes = new PhysicalVolumeNode[disk.getVolumes().size()];
                    for (int j = 0; j < disk.getVolumes().size(); j++) {
                        Volume volume = disk.getVolumes().get(j);
                        volumes[j] = (PhysicalVolumeNode) create(volume, false);
                    }
                    disks[i].setVolumes(volumes);
                }

            }
            info.setSize(size);
            node.setExtendedInfo(info);

        }
        // The proxy transporter is resolved from the machine's discovery item. Any exception,
        // including runtime ones, is alerted, and the node is returned without proxy info.
        try {
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, pm.getDiscoveryItem());
            node.setProxyTransporterNodeInfo(createProxyTransporterNodeInfo(proxyTransporter));
        } catch (Exception e) {
            alerter.error(e);
        }
        return node;
    }

    /**
     * Both canBeProcessed and replicable mirror the disk's supported flag. Accessibility is taken
     * from the owning machine, so the disk must have a physical machine attached.
     */
    protected InventoryNode create(Disk physicalDisk, boolean fillInExtendedInfo) {
        return new PhysicalDiskNode().setDiskIdentifier(physicalDisk.getId().toString())
                                     .setAllocated(physicalDisk.getCapacityInKb())
                                     .setCanBeProcessed(physicalDisk.getSupported())
                                     .setIdentifier(physicalDisk.getId())
                                     .setVid(InventoryTypeService.toVid(physicalDisk))
                                     .setName(physicalDisk.getName())
                                     .setAccessible(physicalDisk.getPhysicalMachine().isAccessible())
                                     .setReplicable(physicalDisk.getSupported());
    }

    /**
     * Volume nodes are always marked processable, accessible and replicable, whatever the volume's
     * state. Only skipSupport, allocated size and naming come from the volume itself.
     */
    protected InventoryNode create(Volume physicalVolume, boolean fillInExtendedInfo) {
        return new PhysicalVolumeNode().setVolumeIdentifier(physicalVolume.getId().toString())
                                       .setVgName(physicalVolume.getVgName())
                                       .setCanBeProcessed(true)
                                       .setSkipSupport(physicalVolume.getSkipSupport())
                                       .setAllocated(physicalVolume.getAllocatedInKb())
                                       .setIdentifier(physicalVolume.getId())
                                       .setVid(InventoryTypeService.toVid(physicalVolume))
                                       .setName(physicalVolume.getName())
                                       .setAccessible(true)
                                       .setReplicable(true);
    }

    /**
     * Returns null when no proxy transporter was found, leaving the machine node without proxy
     * info. Otherwise it builds the info from the host's vid and name, the transporter type
     * constant, and fixed values for the remaining arguments.
     */
    private ProxyTransporterNodeInfo createProxyTransporterNodeInfo(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        }

        return new ProxyTransporterNodeInfo(InventoryTypeService.toVid(transporterHost),
                                            ApiConstants.TYPE.TRANSPORTER,
                                            null,
                                            null,
                                            false,
                                            transporterHost.getName(),
                                            true);
    }

}
