/*
 * Maps user-facing disk and partition names to and from their UUIDs and their mount, volume and
 * device paths for mounted backup disks. Each addDevice call appends one row, built from a
 * virtual-mount or FLR disk model, either for a bare disk or for a disk partition. Every lookup
 * scans the rows in insertion order and returns the first match or null, so an earlier row wins
 * when values repeat. A separate concurrent map holds drive letter to disk-partition name pairs.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {
    /**
     * One resolver row: both constructors set the disk fields, but only the long constructor sets
     * the partition fields and mappings, so a disk-only row leaves them null.
     */
    private class ResolverEntry {
        private String diskName;
        private String diskUuid;
        private String targetName;

        private String partitionName;
        private String partitionUuid;
        private String label;
        private String mountPath;
        private String volumePath;
        private String patchedVolumePath;
        private String devicePath;
        private String originalId;
        private String mountedId;

        /**
         * The disk's mappings, stored as given and used only by toString.
         */
        private Map<String, String> mappings;

        public ResolverEntry(String diskName, String diskUuid, String targetName) {
            this.diskName = diskName;
            this.diskUuid = diskUuid;
            this.targetName = targetName;
        }

        public ResolverEntry(String diskName, String diskUuid, String targetName,
                             String partitionName, String partitionUuid, String label,
                             String mountPath, String volumePath, String patchedVolumePath,
                             String devicePath, String originalId, String mountedId, Map<String, String> mappings) {
            this.diskName = diskName;
            this.diskUuid = diskUuid;
            this.targetName = targetName;
            this.partitionName = partitionName;
            this.partitionUuid = partitionUuid;
            this.label = label;
            this.mountPath = mountPath;
            this.volumePath = volumePath;
            this.patchedVolumePath = patchedVolumePath;
            this.devicePath = devicePath;
            this.originalId = originalId;
            this.mountedId = mountedId;

            this.mappings = mappings;
        }

        public String getDiskName() {
            return diskName;
        }

        public String getDiskUuid() {
            return diskUuid;
        }

        public String getPartitionName() {
            return partitionName;
        }

        public String getPartitionUuid() {
            return partitionUuid;
        }

        public String getLabel() {
            return label;
        }

        public String getMountPath() {
            return mountPath;
        }

        public String getVolumePath() {
            return volumePath;
        }

        public String getPatchedVolumePath() {
            return patchedVolumePath;
        }

        public String getDevicePath() {
            return devicePath;
        }

        /**
         * Renders a multi-line description in which a null field prints as none and a set value is
         * quoted, so a label of data shows as Label='data'.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();

            result.append('[').append(diskName).append("::").append(diskUuid).append(']');
            result.append(" [").append(targetName).append(']');

            // A null partition name marks a disk-only row, so its partition details are skipped.
            if (null == partitionName) {
                result.append(" [no partitions]\n");
            } else {
                result.append(" [").append(partitionName).append("::").append(partitionUuid).append(']').append(";\n");
                result.append(" Label=").append(null == label ? "none" : "'" + label + "'").append(";\n");
                result.append(" Mount Path=").append(null == mountPath ? "none" : "'" + mountPath + "'").append(";\n");
                result.append(" Volume Path=").append(null == volumePath ? "none" : "'" + volumePath + "'").append(";\n");
                result.append(" Patched Volume Path=").append(null == patchedVolumePath ? "none" : "'" + patchedVolumePath + "'").append(";\n");
                result.append(" Device Path=").append(null == devicePath ? "none" : "'" + devicePath + "'").append(";\n");
                result.append(" Original Id=").append(null == originalId ? "none" : "'" + originalId + "'").append(";\n");
                result.append(" Mounted Id=").append(null == mountedId ? "none" : "'" + mountedId + "'").append(";\n");
            }

            result.append("  Mappings:\n");

            // Unlike the mapping lines, the none marker ends without a newline.
            if (null == mappings || mappings.isEmpty()) {
                result.append("none");
            } else {
                for (Map.Entry<String, String> mapping : mappings.entrySet()) {
                    result.append("    ").append(mapping.getKey()).append(" -> ").append(mapping.getValue()).append('\n');
                }
            }

            return result.toString();
        }
    }

    /**
     * Rows are kept in insertion order with duplicates allowed, and nothing here removes them.
     */
    private final List<ResolverEntry> devices = new ArrayList<>();
    /**
     * getDriveLetterToDiskPartNameMap hands out this same map, so callers writing to that map
     * change this one.
     */
    private final Map<String, String> driveLetterToDiskPartName = new ConcurrentHashMap<>();

    public void addDevice(VirtualMountDisk disk, String diskName) {
        // A virtual-mount disk row keeps the disk's target name but holds no partition data.
        devices.add(new ResolverEntry(diskName, disk.getUuid(), disk.getTargetName()));
    }

    public void addDevice(FlrDisk disk, String diskName) {
        // FLR disks carry no target name, so an empty one is stored.
        devices.add(new ResolverEntry(diskName, disk.getUuid(), ""));
    }

    public void addDevice(VirtualMountDisk disk, String diskName, VirtualMountPartition partition, String partitionName) {
        devices.add(new ResolverEntry(diskName, disk.getUuid(), disk.getTargetName(),
                partitionName, partition.getUuid(), partition.getLabel(),
                partition.getMountPath(), partition.getVolumePath(), partition.getPatchedVolumePath(),
                partition.getDevice(), partition.getOriginalId(), partition.getMountedId(), disk.getMappings()));
    }

    /**
     * FLR partitions store their type in the label field and leave the original and mounted ids
     * empty, so the lvm lookups below compare against the partition type for these rows.
     */
    public void addDevice(FlrDisk disk, String diskName, FlrPartition partition, String partitionName) {
        devices.add(new ResolverEntry(diskName, disk.getUuid(), "",
                partitionName, partition.getUuid(), partition.getType(),
                partition.getMountPath(), partition.getVolumePath(), partition.getPatchedVolumePath(),
                partition.getDevicePath(), "", "", disk.getMappings()));
    }

    @Override
    public String partitionToName(String uuid) {
        // The null check skips disk-only rows, and a null uuid matches nothing, so both cases
        // yield null.
        return devices.stream().filter(device -> (null != device.partitionUuid) && (device.partitionUuid.equals(uuid))).map(device -> device.getPartitionName()).findFirst().orElse(null);
    }

    @Override
    public String partitionFromName(String diskName, String partitionName) {
        // The disk name and the partition name must both match, so disk1 and part2 return the UUID
        // of the first row added with those names.
        return devices.stream().filter(device ->
                (null != device.diskName) && (device.diskName.equals(diskName)) &&
                (null != device.partitionName) && (device.partitionName.equals(partitionName))
        ).map(device -> device.getPartitionUuid()).findFirst().orElse(null);
    }

    /**
     * Gives one value per row, so disk-only rows add null and the list size equals the row count.
     */
    public List<String> getPartitionNameUuids(){
        List<String> uuids = new ArrayList<>();
        for(ResolverEntry resolverEntry: devices){
            uuids.add(resolverEntry.getPartitionUuid());
        }
        return uuids;
    }

    /**
     * A disk appears once for each of its rows, so a disk added with two partitions yields its
     * UUID twice.
     */
    public List<String> getDiskNameUuids(){
        List<String> uuids = new ArrayList<>();
        for(ResolverEntry resolverEntry: devices){
            uuids.add(resolverEntry.getDiskUuid());
        }
        return uuids;
    }

    /**
     * Counts partition rows and skips disk-only ones.
     */
    public int countResolverEntriesWithPartitionName() {
        return (int) devices.stream()
                .filter(entry -> entry.getPartitionName() != null)
                .count();
    }

    @Override
    public String diskToName(String uuid) {
        // Disk-only rows and partition rows both carry the disk name, so whichever matching row
        // was added first answers.
        return devices.stream().filter(device -> (null != device.diskUuid) && (device.diskUuid.equals(uuid))).map(device -> device.getDiskName()).findFirst().orElse(null);
    }

    @Override
    public String diskFromName(String name) {
        return devices.stream().filter(device -> (null != device.diskName) && (device.diskName.equals(name))).map(device -> device.getDiskUuid()).findFirst().orElse(null);
    }

    @Override
    public String diskToPath(String mountPath) {
        // Only partition rows carry a mount path, yet the result is that row's disk name, not a
        // path.
        return devices.stream().filter(device -> (null != device.mountPath) && (device.mountPath.equals(mountPath))).map(device -> device.getDiskName()).findFirst().orElse(null);
    }

    /**
     * Works like partitionFromName but matches on the label, which for FLR rows holds the
     * partition type.
     */
    public String lvmPartitionFromName(String diskName, String partitionName) {
        return devices.stream().filter(device ->
                (null != device.diskName) && (device.diskName.equals(diskName)) &&
                (null != device.label) && (device.label.equals(partitionName))
        ).map(device -> device.getPartitionUuid()).findFirst().orElse(null);
    }

    /**
     * Returns the label of the first row with this partition UUID, which may be null.
     */
    public String lvmPartitionToName(String uuid) {
        return devices.stream().filter(device -> (null != device.partitionUuid) && (device.partitionUuid.equals(uuid))).map(device -> device.getLabel()).findFirst().orElse(null);
    }

    /**
     * Both UUIDs must match the same row, so a disk UUID paired with another disk's partition UUID
     * gives null.
     */
    public String getMountPathByDeviceUuid(String diskUuid, String partitionUuid) {
        return devices.stream().filter(device ->
                (null != device.diskUuid) && (device.diskUuid.equals(diskUuid)) &&
                (null != device.partitionUuid) && (device.partitionUuid.equals(partitionUuid))
        ).map(device -> device.getMountPath()).findFirst().orElse(null);
    }

    /**
     * Builds the name as a slash, the disk name, a slash and the partition name, so disk1 and
     * part2 give /disk1/part2; a null argument returns null.
     */
    public String getDiskPartNameByVolumePath(String volumePath) {
        return devices.stream().filter(device -> (null != device.volumePath && null != volumePath) && (device.volumePath.equals(volumePath))).
                map(device -> "/" + device.getDiskName() + "/" + device.getPartitionName()).findFirst().orElse(null);
    }
    @Override
    public String getDiskPartNameByMountPath(String mountPath) {
        // Same /disk/partition form, matched on the mount path.
        return devices.stream().filter(device -> (null != device.mountPath && null != mountPath) && (device.mountPath.equals(mountPath))).
                map(device -> "/" +device.getDiskName()+ "/" +device.getPartitionName()).findFirst().orElse(null);
    }

    public String getDiskPartNameByDevicePath(String devicePath) {
        // Same form, matched on the device path, which FLR rows take from the partition's device
        // path.
        return devices.stream().filter(device -> (null != device.devicePath && null != devicePath) && (device.devicePath.equals(devicePath))).
                map(device -> "/" +device.getDiskName()+ "/" +device.getPartitionName()).findFirst().orElse(null);
    }

    public String getPatchedVolumePathByVolumePath(String volumePath) {
        // Translates a volume path into the patched form recorded on the same row, or null.
        return devices.stream().filter(device -> (null != device.volumePath && null != volumePath) && (device.volumePath.equals(volumePath))).
                map(ResolverEntry::getPatchedVolumePath).findFirst().orElse(null);
    }

    @Override
    public Map<String, String> getDriveLetterToDiskPartNameMap() {
        // Returns the backing map itself, not a copy.
        return driveLetterToDiskPartName;
    }

    @Override
    public String getDiskPartNameByDriveLetter(String driveLetter) {
        // ConcurrentHashMap.get throws on a null key, so a null letter is answered here with null.
        if (driveLetter == null) {
            return null;
        }

        return driveLetterToDiskPartName.get(driveLetter);
    }

    @Override
    public void putDriveLetterToDiskPartName(String driveLetter, String diskPartName) {
        // A null letter or name is ignored and any existing pair stays unchanged, because the map
        // cannot hold nulls.
        if (driveLetter == null || diskPartName == null) {
            return;
        }

        driveLetterToDiskPartName.put(driveLetter, diskPartName);
    }

    /**
     * Numbers the rows from 1 with CRLF line ends and adds a total, so two rows end with Total: 2
     * items.
     */
    @Override
    public String toString() {
        final  StringBuilder sb = new StringBuilder();
        int count = 0;

        for (ResolverEntry entry : devices) {
            ++count;
            sb.append(count).append(". ").append(entry).append("\r\n");
        }

        return sb.append("Total: ").append(count).append(" items.\r\n").toString();
    }
}
