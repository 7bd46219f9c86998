package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.util.logging.Alerter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves the drive letters of the partitions reported in FLR and virtual
 * mount open results from the volumes of the file system structure state.
 */
@Service
public class FileSystemStructureResolver {

    private static final Pattern MBR_SIGNATURE = Pattern.compile("[0-9a-fA-F]{8}");
    private static final Pattern MBR_VOLUME_GUID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    public void resolveVirtualMountResult(VirtualMountOpenResult result, FileSystemStructureState state) {
        // Without a state nothing is resolved, and the letters stay as reported.
        if (state == null) {
            return;
        }
        VirtualMountDisk[] disks = result.getDisks();
        for (VirtualMountDisk disk : disks) {
            VirtualMountPartition[] partitions = disk.getPartitions();
            if (partitions == null || partitions.length <= 0) {
                continue;
            }
            for (VirtualMountPartition partition : partitions) {
                String driveLetter = getByVolumePath(state, partition.getVolumePath());
                // Unlike the FLR path, the result is set even when no volume matches, so an
                // unmatched partition gets null.
                partition.setDriveLetter(driveLetter);
            }
        }
    }

    public void resolveFLRResult(FlrOpenResult result, FileSystemStructureState state) {
        if (state == null) {
            return;
        }
        FlrDisk[] disks = result.getDisks();
        if (disks == null) {
            return;
        }

        for (FlrDisk disk : disks) {
            FlrPartition[] partitions = disk.getPartitions();
            if (partitions == null || partitions.length <= 0) {
                continue;
            }

            boolean driveLettersUnresolved = false;
            for (FlrPartition partition : partitions) {
                String driveLetter = resolveDriveLetter(state, disk, partition);
                // A missing letter leaves the partition's current value untouched. It only marks
                // the disk for the offset fallback, which runs once per disk after all of its
                // partitions.
                if (isPresent(driveLetter)) {
                    partition.setDriveLetter(driveLetter);
                } else {
                    driveLettersUnresolved = true;
                }
            }

            if (driveLettersUnresolved) {
                resolveMbrByOffset(state, disk);
            }
        }
    }

    /**
     * Fills in the drive letters of still unresolved partitions of an MBR disk
     * by matching the partition offsets against the offsets encoded in the
     * volume GUIDs of the state that belong to the disk signature. Only the
     * first mapping key with matching volumes is used.
     */
    private void resolveMbrByOffset(FileSystemStructureState state, FlrDisk disk) {
        Map<String, String> mappings = disk.getMappings();
        if (mappings == null || mappings.isEmpty()) {
            return;
        }

        FlrPartition[] partitions = disk.getPartitions();
        for (String originalSignature : mappings.keySet()) {
            // Mapping keys that are not 8 hex digits, such as GUID-shaped keys, give null and are
            // skipped.
            String signature = toVolumeGuidSignature(originalSignature);
            if (signature == null) {
                continue;
            }

            // If two volumes decode to the same offset, the later one in the state wins.
            Map<Long, FileSystemStructureState.Volume> volumesByOffset = new HashMap<Long, FileSystemStructureState.Volume>();
            for (FileSystemStructureState.Volume volume : state.getVolumes()) {
                Long offset = getMbrOffset(volume.getUuid(), signature);
                if (offset != null) {
                    volumesByOffset.put(offset, volume);
                }
            }
            if (volumesByOffset.isEmpty()) {
                continue;
            }

            //a single partition without an offset and a single matching volume belong together
            if (partitions.length == 1 && partitions[0].getOffset() == null && volumesByOffset.size() == 1) {
                setDriveLetterIfUnresolved(partitions[0], volumesByOffset.values().iterator().next());
                return;
            }
            boolean offsetMissing = false;
            for (FlrPartition partition : partitions) {
                if (partition.getOffset() == null) {
                    offsetMissing = true;
                    continue;
                }
                FileSystemStructureState.Volume volume = volumesByOffset.get(partition.getOffset());
                if (volume != null) {
                    setDriveLetterIfUnresolved(partition, volume);
                }
            }
            if (offsetMissing) {
                //without an offset a partition cannot be matched, so its drive letter stays blank
                alerter.info("FSS: MBR disk signature " + signature + ": the transporter reported no offset for some of the "
                        + partitions.length + " partition(s); their drive letters are not matched.");
            }
            // This returns after the first signature that has matching volumes, even if no
            // partition got a letter, so later mapping keys are not tried.
            return;
        }
    }

    private static void setDriveLetterIfUnresolved(FlrPartition partition, FileSystemStructureState.Volume volume) {
        // Letters already set, including those found by the earlier lookups, are never
        // overwritten.
        if (!isPresent(partition.getDriveLetter()) && isPresent(volume.getDriveLetter())) {
            partition.setDriveLetter(volume.getDriveLetter());
        }
    }

    /**
     * Converts the disk signature mapping key to the leading part of the MBR
     * volume GUIDs (the 8 hex-digits with the byte order reversed):
     * 529d8365 -> 65839d52. Returns null if the key is not a signature.
     */
    static String toVolumeGuidSignature(String mappingKey) {
        if (mappingKey == null || !MBR_SIGNATURE.matcher(mappingKey).matches()) {
            return null;
        }
        // The pattern accepts upper-case digits, so they are lowered here to compare with
        // normalized GUIDs.
        String value = mappingKey.toLowerCase();
        return value.substring(6, 8) + value.substring(4, 6) + value.substring(2, 4) + value.substring(0, 2);
    }

    /**
     * Decodes the partition offset from an MBR volume GUID, or null if the
     * guid does not belong to the given disk signature or is not a volume
     * guid at all.
     */
    static Long getMbrOffset(String volumeGuid, String signature) {
        String guid = normalizeGuid(volumeGuid);
        // The pattern only matches lower-case text, which normalizeGuid guarantees. The signature
        // prefix plus the dash keeps volumes of other disks out.
        if (guid == null || !MBR_VOLUME_GUID.matcher(guid).matches() || !guid.startsWith(signature + "-")) {
            return null;
        }
        //the last 8 octets hold the offset in little-endian order
        String bytes = guid.substring(19, 23) + guid.substring(24);
        long offset = 0;
        for (int i = 7; i >= 0; i--) {
            // Octets are read from the last to the first, so the first octet ends up least
            // significant. Example: 12345678-0000-0000-0000-100000000000 gives the octets 00 00 10
            // 00 00 00 00 00 and the offset 0x100000 = 1048576. An eighth octet of 80 or more
            // makes the result negative.
            offset = (offset << 8) | Integer.parseInt(bytes.substring(i * 2, i * 2 + 2), 16);
        }
        return offset;
    }

    private String resolveDriveLetter(FileSystemStructureState state, FlrDisk disk, FlrPartition partition) {
        //match by the volume path first
        String driveLetter = getByVolumePath(state, partition.getVolumePath());
        if (isPresent(driveLetter)) {
            return driveLetter;
        }

        //otherwise match by the original volume GUID
        String originalGuid = resolveOriginalVolumeGuid(disk, partition);
        if (originalGuid != null) {
            driveLetter = getByVolumeGuid(state, originalGuid);
            if (isPresent(driveLetter)) {
                return driveLetter;
            }
        }

        //finally fall back to the partition UUID
        return getByPartitionUuid(state, partition.getUuid());
    }

    private String getByVolumePath(FileSystemStructureState state, String volumePath) {
        if (volumePath == null) {
            return null;
        }
        for (FileSystemStructureState.Volume volume : state.getVolumes()) {
            if (volumePath.equals(volume.getPath())) {
                return volume.getDriveLetter();
            }
        }
        return null;
    }

    private String getByVolumeGuid(FileSystemStructureState state, String originalGuid) {
        String normalized = normalizeGuid(originalGuid);
        if (normalized == null) {
            return null;
        }
        for (FileSystemStructureState.Volume volume : state.getVolumes()) {
            // A volume matches on its own UUID or on the GUID between braces in its path, both
            // normalized.
            if (normalized.equals(normalizeGuid(volume.getUuid()))
                    || normalized.equals(normalizeGuid(extractGuid(volume.getPath())))) {
                return volume.getDriveLetter();
            }
        }
        return null;
    }

    private String getByPartitionUuid(FileSystemStructureState state, String partitionUuid) {
        if (partitionUuid == null || partitionUuid.isEmpty()) {
            return null;
        }
        for (FileSystemStructureState.Volume volume : state.getVolumes()) {
            if (partitionUuid.equals(volume.getPartitionUuid())) {
                return volume.getDriveLetter();
            }
        }
        return null;
    }

    /**
     * @return the original volume GUID (the patched GUID mapped back via the
     * disk mappings, or the patched GUID itself if no mapping matches), or null
     */
    private String resolveOriginalVolumeGuid(FlrDisk disk, FlrPartition partition) {
        // The patched volume path is preferred. Otherwise the GUID between braces in the mount
        // path is used.
        String patchedGuid = normalizeGuid(firstNonBlank(partition.getPatchedVolumePath(), extractGuid(partition.getMountPath())));
        if (patchedGuid == null) {
            return null;
        }
        Map<String, String> mappings = disk.getMappings();
        if (mappings != null) {
            for (Map.Entry<String, String> mapping : mappings.entrySet()) {
                if (patchedGuid.equals(normalizeGuid(mapping.getValue()))) {
                    // The mapping key is returned as it stands, because getByVolumeGuid normalizes
                    // it before comparing.
                    return mapping.getKey();
                }
            }
        }
        return patchedGuid;
    }

    private static String firstNonBlank(String primary, String fallback) {
        return isPresent(primary) ? primary : fallback;
    }

    private static boolean isPresent(String value) {
        return value != null && !value.isEmpty();
    }

    private static String extractGuid(String volumePath) {
        if (volumePath == null) {
            return null;
        }
        // The first '{' and the first '}' are used. A missing brace, or a '}' before the '{',
        // gives null. Example: "\\?\Volume{ABC-1}\" gives "ABC-1".
        int open = volumePath.indexOf('{');
        int close = volumePath.indexOf('}');
        if (open < 0 || close <= open) {
            return null;
        }
        return volumePath.substring(open + 1, close);
    }

    private static String normalizeGuid(String guid) {
        if (guid == null) {
            return null;
        }
        String value = guid;
        //take the part between the braces, if any
        String extracted = extractGuid(value);
        if (extracted != null) {
            value = extracted;
        }
        value = value.trim();
        // Input that is blank after trimming gives null, so it never matches anything. Example: "
        // {ABC} " gives "abc".
        return value.isEmpty() ? null : value.toLowerCase();
    }
}
