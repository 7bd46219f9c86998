/*
 * Answers lookups between disk and partition uuids and their display names, and from mount, volume
 * and device paths to disk-partition names. Most tables are passed in by the caller and only read
 * here. The disk name-to-uuid table is derived from the disk names at construction, and the
 * drive-letter table starts empty and is filled at runtime. Every getter is a single map lookup,
 * so an unknown key yields null.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {

    private final Map<String, String> partitionNames;
    private final Map<String, String> diskPartNameToPartUuid;
    private final Map<String, String> diskNames;
    private final Map<String, String> diskNameToUuid;
    private final Map<String, String> mountPathToDiskPartName;
    private final Map<String, String> volumePathToDiskPartName;
    private final Map<String, String> volumePathToPatchedVolumePath;
    private final Map<String, String> deviceToDiskPartName;

    private final Map<String, String> driveLetterToDiskPartName;

    /**
     * The parameter order differs from the field order and every argument has the same type, so
     * swapped arguments still compile and quietly give wrong lookups.
     */
    public FilesystemObjectNameResolverImpl(Map<String, String> partitionNames, Map<String, String> diskNames,
            Map<String, String> diskPartNameToPartUuid, Map<String, String> mountPathToDiskPartName,
            Map<String, String> volumePathToDiskPartName, Map<String, String> volumePathToPatchedVolumePath,
            Map<String, String> deviceToDiskPartName) {
        this.partitionNames = partitionNames;
        this.diskNames = diskNames;
        this.diskPartNameToPartUuid = diskPartNameToPartUuid;
        this.mountPathToDiskPartName = mountPathToDiskPartName;
        this.volumePathToDiskPartName = volumePathToDiskPartName;
        this.volumePathToPatchedVolumePath = volumePathToPatchedVolumePath;
        this.deviceToDiskPartName = deviceToDiskPartName;
        this.diskNameToUuid = CollectionUtils.invert(diskNames);
        driveLetterToDiskPartName = new ConcurrentHashMap<>();
    }

    @Override
    public String partitionToName(String uuid) {
        return partitionNames.get(uuid);
    }

    @Override
    public String partitionFromName(String diskName, String partitionName) {
        // The key is the two names joined with no separator, so disk "disk0" and partition "p1"
        // give "disk0p1"; a null argument becomes the text "null" in the key.
        return diskPartNameToPartUuid.get(diskName + partitionName);
    }

    @Override
    public String diskToName(String uuid) {
        return diskNames.get(uuid);
    }

    @Override
    public String diskFromName(String name) {
        return diskNameToUuid.get(name);
    }

    @Override
    public String diskToPath(final String mountPath) {
        // Throws for every input; this resolver answers no mount-path-to-disk queries.
        throw new UnsupportedOperationException();
    }

    public String getDiskPartNameByVolumePath(String volumePath) {
        return volumePathToDiskPartName.get(volumePath);
    }

    @Override
    public String getDiskPartNameByMountPath(String mountPath) {
        return mountPathToDiskPartName.get(mountPath);
    }

    public String getDiskPartNameByDevicePath(String devicePath) {
        return deviceToDiskPartName.get(devicePath);
    }

    public String getPatchedVolumePathByVolumePath(String volumePath) {
        return volumePathToPatchedVolumePath.get(volumePath);
    }

    public Set<String> getPartitionNameUuids() {
        return partitionNames.keySet();
    }

    public Set<String> getDiskNameUuids() {
        return diskNames.keySet();
    }

    @Override
    public Map<String, String> getDriveLetterToDiskPartNameMap() {
        // Hands out the same ConcurrentHashMap the resolver reads, so entries put through it are
        // seen by getDiskPartNameByDriveLetter but bypass the null check in
        // putDriveLetterToDiskPartName.
        return driveLetterToDiskPartName;
    }

    @Override
    public String getDiskPartNameByDriveLetter(String driveLetter) {
        // ConcurrentHashMap rejects null keys, so a null drive letter throws NullPointerException
        // instead of returning null.
        return driveLetterToDiskPartName.get(driveLetter);
    }

    @Override
    public void putDriveLetterToDiskPartName(String driveLetter, String diskPartName) {
        // ConcurrentHashMap throws on a null key or value, so a pair with either side null is
        // dropped without error.
        if (driveLetter != null && diskPartName != null ) {
            driveLetterToDiskPartName.put(driveLetter, diskPartName);
        }
    }

}
