package com.company.product.services.rts.rts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * Item recovery names mounted disks and partitions for the user and maps the names back to the mounted devices.
 */
class FilesystemObjectNameResolverImplTest {

    private static FilesystemObjectNameResolverImpl resolver() {
        FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
        FlrDisk disk = new FlrDisk().setUuid("d-1");
        resolver.addDevice(disk, "Disk 1");
        resolver.addDevice(disk, "Disk 1", new FlrPartition().setUuid("p-1").setType("lvm-root").setMountPath("/mnt/a")
                .setVolumePath("/dev/vg/root").setPatchedVolumePath("/dev/mapper/vg-root").setDevicePath("/dev/sdb1"), "Volume 1");
        resolver.addDevice(new FlrDisk().setUuid("d-2"), "Disk 2", new FlrPartition().setUuid("p-2").setMountPath("/mnt/b"), "Volume 1");
        return resolver;
    }

    @Test
    void namesAndUuidsMapBothWays() {
        FilesystemObjectNameResolverImpl resolver = resolver();
        assertEquals("Disk 1", resolver.diskToName("d-1"));
        assertEquals("d-2", resolver.diskFromName("Disk 2"));
        assertEquals("p-2", resolver.partitionFromName("Disk 2", "Volume 1"));
        assertEquals("Volume 1", resolver.partitionToName("p-1"));
        assertNull(resolver.partitionFromName("Disk 3", "Volume 1"));
        assertEquals("p-1", resolver.lvmPartitionFromName("Disk 1", "lvm-root"));
        assertEquals("lvm-root", resolver.lvmPartitionToName("p-1"));
        assertEquals(Arrays.asList(null, "p-1", "p-2"), resolver.getPartitionNameUuids());
        assertEquals(2, resolver.countResolverEntriesWithPartitionName());
    }

    @Test
    void pathsResolveToDiskAndPartitionNames() {
        FilesystemObjectNameResolverImpl resolver = resolver();
        assertEquals("Disk 2", resolver.diskToPath("/mnt/b"));
        assertEquals("/Disk 1/Volume 1", resolver.getDiskPartNameByVolumePath("/dev/vg/root"));
        assertEquals("/Disk 1/Volume 1", resolver.getDiskPartNameByDevicePath("/dev/sdb1"));
        assertEquals("/Disk 2/Volume 1", resolver.getDiskPartNameByMountPath("/mnt/b"));
        assertEquals("/dev/mapper/vg-root", resolver.getPatchedVolumePathByVolumePath("/dev/vg/root"));
        assertEquals("/mnt/a", resolver.getMountPathByDeviceUuid("d-1", "p-1"));
        assertNull(resolver.getDiskPartNameByVolumePath(null));

        resolver.putDriveLetterToDiskPartName("C:", "/Disk 1/Volume 1");
        resolver.putDriveLetterToDiskPartName(null, "/Disk 2/Volume 1");
        assertEquals("/Disk 1/Volume 1", resolver.getDiskPartNameByDriveLetter("C:"));
        assertNull(resolver.getDiskPartNameByDriveLetter(null));
        assertEquals(1, resolver.getDriveLetterToDiskPartNameMap().size());
    }
}
