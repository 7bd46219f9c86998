package com.company.product.services.job.run.processing.action.jobObject.fss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.services.job.run.processing.action.jobObject.fss.FileSystemStructureStateResponse.Volume;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The file system structure of a source machine is read from the output of a probe script.
 */
class FileSystemStructureUtilsTest {

    @Test
    void windowsVolumesAreReadAndIncompleteOnesDropped() {
        List<Volume> volumes = FileSystemStructureUtils.parseWindowsResponse(String.join("\r\n",
                "VOLUME=DEVICE_ID=\\\\?\\Volume{abc-1}\\ @@@ SIZE=1024 @@@ DRIVER_TYPE=3 @@@ FILE_SYSTEM=NTFS @@@ IS_BOOT=True",
                "VOLUME=DEVICE_ID= @@@ DRIVER_TYPE=3",
                "VOLUME=DEVICE_ID=\\\\?\\Volume{x}\\ @@@ DRIVER_TYPE=",
                "noise line", "DISK=ignored")).getVolumes();
        assertEquals(1, volumes.size());
        Volume c = volumes.get(0);
        assertEquals("abc-1", c.getUuid());
        assertEquals("\\\\?\\Volume{abc-1}", c.getPath());
        assertEquals(1024L, c.getSize());
        assertEquals(Volume.TYPE.PHYSICAL, c.getType());
        assertEquals("Local hard disk", c.getTypeName());
        assertTrue(c.isBoot());
        assertEquals("Empty script output", FileSystemStructureUtils.parseWindowsResponse("").getErrorMessage());
    }

    @Test
    void linuxPartitionsLogicalVolumesAndExtendedPartitions() {
        List<Volume> volumes = FileSystemStructureUtils.parseLinuxResponse(String.join("\n",
                "DISK=ID=/dev/sda1 @@@ DRIVER_TYPE=0 @@@ DISK_ID=/dev/sda @@@ UUID=u1 @@@ DISK_IDENTIFIER=0xabcd @@@ BOOT_VOLUME_NUMBER=1",
                "VOLUME=ID=/dev/sda2 @@@ DISK_ID=/dev/sda @@@ PARTITION_TYPE=0x5",
                "VOLUME=ID=/dev/sdb2 @@@ DRIVER_TYPE=n/a @@@ DISK_ID=/dev/sdb @@@ UUID=u2 @@@ DISK_IDENTIFIER=ef @@@ BOOT_VOLUME_NUMBER=1",
                "LVM=UUID=u1 @@@ VOLUME=/dev/sdc1",
                "LVM=UUID=lv @@@ PATH=/dev/mapper/vg-root @@@ SIZE=2048 @@@ VOLUME=/dev/sdd1 @@@ FILE_SYSTEM=vfat @@@ FILE_SYSTEM_VERSION=FAT32"))
                .getVolumes();
        assertEquals(3, volumes.size());
        Volume sda1 = volumes.get(0);
        assertEquals("_dev_sda", sda1.getDiskId());
        assertEquals(Volume.TYPE.PHYSICAL, sda1.getType());
        assertTrue(sda1.isBoot());
        assertEquals("abcd-01", sda1.getPartitionUuid());
        assertEquals(List.of("/dev/sdc1"), sda1.getPhysicalVolumes());

        Volume sdb2 = volumes.get(1);
        assertEquals(Volume.TYPE.UNKNOWN, sdb2.getType());
        assertEquals(false, sdb2.isBoot());
        assertEquals("ef-02", sdb2.getPartitionUuid());

        Volume lv = volumes.get(2);
        assertEquals(Volume.TYPE.LOGICAL, lv.getType());
        assertEquals(1048576L, lv.getSize());
        assertEquals("FAT32", lv.getFileSystem());
        assertEquals(List.of("/dev/sdd1"), lv.getPhysicalVolumes());
    }

    @Test
    void partitionNumberedAboveNineKeepsAllItsDigits() {
        Volume nvme = FileSystemStructureUtils.parseLinuxResponse(
                "VOLUME=ID=/dev/nvme0n1p12 @@@ DISK_ID=/dev/nvme0n1 @@@ UUID=u3 @@@ DISK_IDENTIFIER=0x1f").getVolumes().get(0);
        assertEquals("1f-12", nvme.getPartitionUuid());
    }

    @Test
    void conversionKeepsTypesAndOs() {
        FileSystemStructureStateResponse response = FileSystemStructureUtils.parseLinuxResponse("LVM=UUID=lv @@@ PATH=/dev/vg/lv");
        FileSystemStructureState state = FileSystemStructureUtils.toFileSystemStructureState(response);
        assertEquals(FileSystemStructureState.OS_TYPE.LINUX, state.getOsType());
        assertEquals(FileSystemStructureState.Volume.TYPE.LOGICAL, state.getVolumes().get(0).getType());
        assertEquals("/dev/vg/lv", state.getVolumes().get(0).getPath());
        assertNull(FileSystemStructureUtils.toFileSystemStructureState(null));
    }
}
