/*
 * Emulates a refresh of a physical discovery item: it marks the item as updating, reattaches it,
 * picks or creates a default machine group for its OS family, then finds or builds the emulated
 * machine and finally sets the item's state to OK. The machine is found by a BIOS GUID derived
 * only from the item id, so repeated refreshes of the same item update that machine rather than
 * create another. A new machine gets fixed hardware and OS values and a single boot disk holding
 * one boot volume.
 */
package com.company.product.emulation.plugin.physical.discovery;

import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates or updates a physical-discovery machine.
 *
 * <p>The biosGuid is a name-based UUID of {@code "emu-physical-pm-" + discoveryItemId}.
 */
@Service
public class PhysicalDiscoveryEmulator {

    @Autowired private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired private GenericResolver gr;

    /**
     * The status is set before reattaching, and all later work uses the reattached instance rather
     * than the argument. The checked service exception is rethrown unchecked.
     */
    public PhysicalDiscoveryItem emulateRefresh(PhysicalDiscoveryItem di) {
        try {
            physicalDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            PhysicalDiscoveryItem attached = gr.reattach(di);
            // The constant is the receiver of equals, so a null type counts as non-Windows and
            // leads to the Linux group and values.
            boolean isWindows = PhysicalDiscoveryItem.TYPE.WINDOWS.equals(attached.getType());

            PhysicalMachineGroup group = findDefaultGroup(isWindows);
            findOrCreateMachine(attached, group, isWindows);

            return physicalDiscoveryItemService.setState(attached, Stateful.STATE.OK, false);
        } catch (PhysicalDiscoveryItemServiceException e) {
            throw new RuntimeException(e);
        }
    }

    private PhysicalMachineGroup findDefaultGroup(boolean isWindows) {
        // Windows items look up the group with id 2 and all others id 1. When no group is found, a
        // new one is saved with only its name set, so its id is whatever the save assigns.
        long groupId = isWindows ? 2L : 1L;
        PhysicalMachineGroup existing = gr.getSingleByAttribute(PhysicalMachineGroup.class, Restriction.NAME_ASC_CI, "id", groupId);
        if (existing != null) return existing;
        PhysicalMachineGroup group = new PhysicalMachineGroup()
                .setName(isWindows ? "All Windows servers" : "All Linux servers");
        return gr.save(group);
    }

    public PhysicalMachine findEmulatedMachine(PhysicalDiscoveryItem di) {
        return gr.getSingleByAttribute(PhysicalMachine.class, Restriction.NAME_ASC_CI, "biosGuid", machineBiosGuid(di));
    }

    private static String machineBiosGuid(PhysicalDiscoveryItem di) {
        // A name-based UUID is deterministic, so the same id always gives the same uppercase GUID;
        // for id 42 the hashed input is "emu-physical-pm-42", encoded with the platform default
        // charset.
        return UUID.nameUUIDFromBytes(("emu-physical-pm-" + di.getId()).getBytes()).toString().toUpperCase();
    }

    private PhysicalMachine findOrCreateMachine(PhysicalDiscoveryItem di, PhysicalMachineGroup group, boolean isWindows) {
        String biosGuid = machineBiosGuid(di);
        DateTime now = DatetimeUtils.getCurrentDatetime();

        PhysicalMachine existing = gr.getSingleByAttribute(PhysicalMachine.class, Restriction.NAME_ASC_CI, "biosGuid", biosGuid);
        // An existing machine only gets its updated time and condition refreshed; its group,
        // hardware values and storage are kept, and the group argument goes unused on this path.
        if (existing != null) {
            existing.setUpdated(now);
            existing.setCondition(Hierarchical.CONDITION.NORMAL);
            return gr.save(existing);
        }

        // A null host falls back to a generated name, so an item with id 7 and no host gets
        // "emu-physical-7".
        String hostname = di.getHost() != null ? di.getHost() : "emu-physical-" + di.getId();
        PhysicalMachine machine = new PhysicalMachine()
                .setDiscoveryItem(di)
                .setPhysicalMachineGroup(group)
                .setType(isWindows ? com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine.TYPE.WINDOWS : com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine.TYPE.LINUX)
                .setName(hostname)
                .setHostnameOrIp(hostname)
                .setHostName(hostname)
                .setOsName(isWindows ? "Microsoft Windows Server 2022" : "Ubuntu")
                .setOsVersion(isWindows ? "10.0.20348" : "22.04")
                .setBiosGuid(biosGuid)
                .setBiosType(com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine.BIOS_TYPE.UEFI)
                .setMemorySize(8192L)
                .setMemoryType("DDR4")
                .setCoreCount(4)
                .setSize(100L * 1024 * 1024 * 1024)
                .setAdded(now)
                .setUpdated(now);
        machine.setCondition(Hierarchical.CONDITION.NORMAL);
        // Storage is built before the single save call, after setBiosGuid, because the disk and
        // volume UUIDs are derived from the GUID.
        ensurePhysicalStorage(machine, isWindows);
        return gr.save(machine);
    }

    /**
     * Replaces the machine's storage with one boot disk holding one boot volume.
     */
    private void ensurePhysicalStorage(PhysicalMachine machine, boolean isWindows) {
        // Fresh lists drop any disks or volumes the machine already had, which is what makes this
        // a replacement.
        machine.setDisks(new ArrayList<>());
        machine.setVolumes(new ArrayList<>());

        // The long literal keeps the product in long arithmetic, giving 107374182400 bytes (100
        // GiB) instead of overflowing int.
        long sizeBytes = 100L * 1024 * 1024 * 1024;
        Volume volume = new Volume()
                .setPhysicalMachine(machine)
                .setUuid(machine.getBiosGuid() + "-vol0")
                .setName(isWindows ? "C:\\" : "/")
                .setPath(isWindows ? "C:\\" : "/")
                .setSize(sizeBytes)
                .setType(Volume.TYPE.PHYSICAL)
                .setFileSystem(isWindows ? "NTFS" : "EXT4")
                .setIsBoot(true);

        Disk disk = new Disk()
                .setPhysicalMachine(machine)
                .setUuid(machine.getBiosGuid() + "-disk0")
                .setName(isWindows ? "disk0" : "/dev/sda")
                .setSize(sizeBytes)
                .setBootRecordType("GPT")
                .setType(Disk.TYPE.BASIC)
                .setControllerType(Disk.CONTROLLER_TYPE.SCSI)
                .setIsCluster(false)
                .setSupported(true);

        // The same volume object is listed both under the disk and directly under the machine.
        List<Volume> diskVolumes = new ArrayList<>();
        diskVolumes.add(volume);
        disk.setVolumes(diskVolumes);

        machine.getVolumes().add(volume);
        machine.getDisks().add(disk);
    }
}
