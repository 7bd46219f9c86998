/*
 * Turns the line-oriented text printed by a disk-inventory script into a
 * FileSystemStructureStateResponse of volumes, then copies that response into the API's
 * FileSystemStructureState. Each output line is a KEY=value pair. A VOLUME, DISK or LVM line
 * carries sub-fields joined by " @@@ ", and each sub-field is itself KEY=value. The Windows and
 * Linux entry points share the same line and sub-field splitters but read different sub-keys. On
 * Linux, LVM lines with the same UUID are merged into one logical volume.
 */
package com.company.product.services.job.run.processing.action.jobObject.fss;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; nothing is cached between calls, so parsing different
 * outputs concurrently shares no data.
 */
public class FileSystemStructureUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemStructureUtils.class);
    /**
     * Used as a regex by String.split, which works here because the characters " @@@ " carry no
     * regex meaning.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";
    private static final String KEY_VALUE_DELIMITER = "=";

    /**
     * A null or empty output yields a response built from a message instead of an empty volume
     * list; only VOLUME lines are read, and every other key is ignored.
     */
    public static FileSystemStructureStateResponse parseWindowsResponse(String scriptOutput) {
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return new FileSystemStructureStateResponse("Empty script output");
        }
        FileSystemStructureStateResponse response = new FileSystemStructureStateResponse();
        // The optional \r lets Windows CRLF output split the same way as LF output, so no stray
        // carriage return ends up in a value.
        String[] lines = scriptOutput.split("\\r?\\n");
        for (String line : lines) {
            // Lines with no "=" (blank lines, headers, script noise) are skipped here, because
            // extractKey and extractValue assume the delimiter exists.
            if (!isValidKeyValue(line)) {
                continue;
            }
            String key = extractKey(line);
            String value = extractValue(line);

            switch (key) {
                case "VOLUME" -> {
                    // A null return means the volume was rejected, for example an empty DEVICE_ID
                    // or DRIVER_TYPE, and it is simply not added.
                    FileSystemStructureStateResponse.Volume volume = parseWindowsVolumeInfo(value);
                    if (volume != null) {
                        response.getVolumes().add(volume);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Same line handling as the Windows parser, but VOLUME and DISK lines share one sub-field
     * parser, and LVM lines may update volumes already collected from earlier lines.
     */
    public static FileSystemStructureStateResponse parseLinuxResponse(String scriptOutput) {
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return new FileSystemStructureStateResponse("Empty script output");
        }
        FileSystemStructureStateResponse response = new FileSystemStructureStateResponse();
        String[] lines = scriptOutput.split("\\r?\\n");
        for (String line : lines) {
            if (!isValidKeyValue(line)) {
                continue;
            }
            String key = extractKey(line);
            String value = extractValue(line);
            switch (key) {
                case "VOLUME", "DISK" -> {
                    FileSystemStructureStateResponse.Volume volume = parseLinuxVolumeInfo(value);
                    if (volume != null) {
                        response.getVolumes().add(volume);
                    }
                }
                // One logical volume spread over several physical volumes is printed as several
                // LVM lines with the same UUID, each naming one physical volume; they are folded
                // into the first entry.
                case "LVM" -> {
                    FileSystemStructureStateResponse.Volume lvm = parseLvmInfo(value);
                    boolean parsed = false;
                    for (FileSystemStructureStateResponse.Volume parsedVolume : response.getVolumes()) {
                        // The loop scans every collected volume, including VOLUME and DISK
                        // entries. Objects.equals also treats two null UUIDs as a match, so an LVM
                        // line without a UUID is merged into any earlier volume that also lacks
                        // one.
                        if (Objects.equals(parsedVolume.getUuid(), lvm.getUuid())) {
                            if (lvm.getPhysicalVolumes().size() == 1) {
                                // Only a single-physical-volume line is merged, and duplicates are
                                // skipped. For example, a second line for the same UUID with
                                // physical volume "/dev/sdb" adds it once, and a repeat of
                                // "/dev/sdb" changes nothing.
                                if (!parsedVolume.getPhysicalVolumes().contains(lvm.getPhysicalVolumes().get(0))) {
                                    parsedVolume.addPhysicalVolume(lvm.getPhysicalVolumes().get(0));
                                }
                            }
                            parsed = true;
                        }
                    }
                    // The first LVM line seen for a UUID becomes the stored entry that later lines
                    // extend.
                    if (!parsed) {
                        response.getVolumes().add(lvm);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Always returns a LOGICAL volume and never null. PATH fills both path and name, and each
     * VOLUME sub-field appends one physical volume.
     */
    private static FileSystemStructureStateResponse.Volume parseLvmInfo(String data) {
        FileSystemStructureStateResponse.Volume volume = new FileSystemStructureStateResponse.Volume()
                .setType(FileSystemStructureStateResponse.Volume.TYPE.LOGICAL);
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "UUID" -> volume.setUuid(value);
                case "PATH" -> {
                    volume.setPath(value);
                    volume.setName(value);
                }
                case "SIZE" -> {
                    if (value.matches("\\d+")) { // BlockDevice size is returned in 512-byte sectors
                        // For example, SIZE=2048 gives 2048 * 512 = 1048576 bytes; a non-numeric
                        // size leaves the size unset.
                        volume.setSize(Long.parseLong(value) * 512);
                    }
                }
                case "VOLUME" -> volume.addPhysicalVolume(value);
                case "FILE_SYSTEM" -> volume.setFileSystem(value);
                case "FILE_SYSTEM_VERSION" -> volume.setFileSystemVersion(value);
                case "MOUNTPOINT" -> volume.setMountPoint(value);
            }
        }
        // The check runs after the loop, so the sub-field order does not matter. With
        // FILE_SYSTEM=vfat and FILE_SYSTEM_VERSION=FAT32, the stored file system becomes "FAT32".
        if (volume.getFileSystemVersion() != null
                && !volume.getFileSystemVersion().isEmpty()
                && "vfat".equalsIgnoreCase(volume.getFileSystem())) {
            volume.setFileSystem(volume.getFileSystemVersion());
        }
        return volume;
    }

    /**
     * Returning null on an empty DEVICE_ID or DRIVER_TYPE stops parsing at once, even if other
     * sub-fields already filled the volume.
     */
    private static FileSystemStructureStateResponse.Volume parseWindowsVolumeInfo(String data) {
        FileSystemStructureStateResponse.Volume volume = new FileSystemStructureStateResponse.Volume();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "DEVICE_ID" -> {
                    if (value.isEmpty()) {
                        return null;
                    }
                    // The UUID is the text between the first "{" and the first "}", and the path
                    // keeps everything up to and including that "}". For example, "X{abc}Y" gives
                    // UUID "abc" and path "X{abc}".
                    volume.setUuid(value.substring(value.indexOf("{") + 1, value.indexOf("}")));
                    volume.setPath(value.substring(0, value.indexOf("}") + 1));
                }
                case "SIZE" -> {
                    if (value.matches("\\d+")) {
                        volume.setSize(value.isEmpty() ? 0L : Long.parseLong(value));
                    }
                }
                case "DRIVER_TYPE" -> {
                    if (value.isEmpty()) {
                        return null;
                    }
                    // Any non-empty driver type marks the volume PHYSICAL. The number only selects
                    // the display name, so a non-numeric value leaves the type name unset.
                    volume.setType(FileSystemStructureStateResponse.Volume.TYPE.PHYSICAL);
                    if (value.matches("\\d+")) {
                        volume.setTypeName(getDriverTypeName(Integer.parseInt(value)));
                    }
                }
                case "FILE_SYSTEM" -> volume.setFileSystem(value);
                case "DISK_NAME" -> volume.setDiskId(value);
                case "DRIVE_LETTER" -> volume.setDriveLetter(value);
                case "VOLUME_LABEL" -> volume.setName(value);
                case "VOLUME_LAYOUT" -> volume.setLayout(value);
                case "VOLUME_STATUS" -> volume.setStatus(value);
                case "IS_BOOT" -> volume.setBoot(value.equalsIgnoreCase("TRUE"));
            }
        }
        return volume;
    }

    /**
     * Returns null for an empty DISK_ID or an extended partition. Otherwise it returns the volume,
     * filling the partition UUID from the path when the script gave none.
     */
    private static FileSystemStructureStateResponse.Volume parseLinuxVolumeInfo(String data) {
        FileSystemStructureStateResponse.Volume volume = new FileSystemStructureStateResponse.Volume();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "VOLUME_ID", "ID" -> volume.setPath(value);
                case "NAME" -> volume.setName(value);
                case "SIZE" -> {
                    if (value.matches("\\d+")) {
                        volume.setSize(Long.valueOf(value));
                    }
                }
                case "DRIVER_TYPE" -> {
                    // The break leaves only this case block, so the remaining sub-fields are still
                    // parsed, and the type name stays unset.
                    if (value == null || value.isEmpty() || !(value.matches("\\d+"))){
                        volume.setType(FileSystemStructureStateResponse.Volume.TYPE.UNKNOWN);
                        break;
                    }

                    int driverType = Integer.parseInt(value);
                    volume.setTypeName(getDriverTypeName(driverType));
                    // The name and the category come from different tables. For example, 2 gives
                    // "Removable drive" and PHYSICAL, 9 gives "Unknown" and LOGICAL, and 0 gives
                    // "Unknown" and PHYSICAL.
                    volume.setType(getVolumeType(driverType));
                }
                case "DISK_ID" -> {
                    if (value.isEmpty()) {
                        return null;
                    }
                    // Slashes become underscores, so "/dev/sda" is stored as "_dev_sda"; the boot
                    // check below turns them back.
                    volume.setDiskId(value.replaceAll("/", "_"));
                }
                case "UUID" -> volume.setUuid(value);
                case "PARTITION_TYPE" -> {
                    // Both the 0x0f and 0x5 type codes make the whole entry be dropped by the
                    // caller, because it receives null.
                    if ("0x0f".equalsIgnoreCase(value) || "0x5".equalsIgnoreCase(value)) {
                        return null;//skip extended partitions
                    }
                }
                case "PARTITION_UUID" -> volume.setPartitionUuid(value);
                case "MOUNTPOINT" -> volume.setMountPoint(value);
                case "DISK_IDENTIFIER" -> {
                    // For example, "0x1a2b" is stored as "1a2b", which then prefixes a partition
                    // UUID built by the fallback below.
                    if (value.startsWith("0x")) {
                        value = value.substring(2);
                    }
                    volume.setDiskIdentifier(value);
                }
                case "BOOT_VOLUME_NUMBER" -> {
                    // The boot flag depends on DISK_ID and ID or VOLUME_ID, so it is set to true
                    // only when those sub-fields come earlier in the same line; otherwise the
                    // volume is marked not boot.
                    if (value != null && volume.getDiskId() != null && volume.getPath() != null) {
                        try {
                            int volNum = Integer.parseInt(value);
                            // For example, disk id "_dev_sda" with number "1" rebuilds
                            // "/dev/sda1", so path "/dev/sda1" is marked boot and "/dev/sda2" is
                            // not.
                            if (volume.getPath().equals(volume.getDiskId().replaceAll("_", "/") + volNum)) {
                                volume.setBoot(true);
                            } else {
                                volume.setBoot(false);
                            }
                        } catch (Exception ex) {
                            if (!value.trim().isEmpty()) { //warn only if value is set, but isn't number
                                LOG.warn("Non-numeric BOOT_VOLUME_NUMBER \"{}\" for volume \"{}\"; volume will not be marked as boot", value, volume.getPath(), volume.getDiskId());
                            }
                            volume.setBoot(false);
                        }
                    } else {
                        volume.setBoot(false);
                    }
                }
            }
        }

        //fallback to fdisk permitted uuid
        if (volume.getPartitionUuid() == null || volume.getPartitionUuid().isEmpty()) {
            // Group 2 holds the last run of digits in the path. "/dev/sda1" with
            // identifier "abcd" gives "abcd-01".
            String pattern = "(.*?)(\\d+)(\\D*)$";
            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);
            // Now create matcher object.
            Matcher m = r.matcher(volume.getPath());
            // Group 2 takes the last run of digits, so "/dev/nvme0n1p12" with identifier "abcd"
            // gives "abcd-12". A single digit is zero-padded to two digits, while longer numbers
            // are used as they are.
            if (m.find()) {
                String partitionNo = m.group(2);
                if (partitionNo.length() == 1) {
                    volume.setPartitionUuid(volume.getDiskIdentifier() + "-0" + partitionNo);
                } else {
                    volume.setPartitionUuid(volume.getDiskIdentifier() + "-" + partitionNo);
                }
            }
        }

        return volume;
    }

    /**
     * Maps the numeric driver type to a category: 0 and 2 are PHYSICAL, 9 is LOGICAL, and every
     * other value is UNKNOWN.
     */
    private static FileSystemStructureStateResponse.Volume.TYPE getVolumeType(Integer driverType) {
        if (driverType == 0 || driverType == 2) {
            return FileSystemStructureStateResponse.Volume.TYPE.PHYSICAL;
        }
        if (driverType == 9) {
            return FileSystemStructureStateResponse.Volume.TYPE.LOGICAL;
        }
        return FileSystemStructureStateResponse.Volume.TYPE.UNKNOWN;
    }

    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    /**
     * Splits at the first "=", so a value may itself contain "=": for example, "UUID=a=b" gives
     * key "UUID" and value "a=b". Sub-fields are not checked for "=" first, so each one must
     * contain it.
     */
    private static String extractKey(String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1, keyValue.length()).trim();
    }

    /**
     * A value with no delimiter gives a one-element array, so a single sub-field is still parsed.
     */
    private static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    /**
     * Display names for the codes 1 to 6; any other code, including 0 and 9, reads "Unknown".
     */
    private static String getDriverTypeName(int typeId) {
        return switch (typeId) {
            case 1 -> "No root directory";
            case 2 -> "Removable drive";
            case 3 -> "Local hard disk";
            case 4 -> "Network disk";
            case 5 -> "Compact disk";
            case 6 -> "RAM disk";
            default -> "Unknown";
        };
    }

    /**
     * A null response gives a null state. The volume list is set only when at least one volume
     * exists, and each volume is copied field by field, including its physical volume list.
     */
    public static FileSystemStructureState toFileSystemStructureState(FileSystemStructureStateResponse fileSystemStructureStateResponse) {
        FileSystemStructureState fileSystemStructureState = null;
        if (Objects.nonNull(fileSystemStructureStateResponse)) {
            fileSystemStructureState = new FileSystemStructureState();
            // Any OS type other than WINDOWS, including null, becomes LINUX.
            fileSystemStructureState.setOsType(fileSystemStructureStateResponse.getOsType() == FileSystemStructureStateResponse.OS_TYPE.WINDOWS ? FileSystemStructureState.OS_TYPE.WINDOWS :
                    FileSystemStructureState.OS_TYPE.LINUX);
            if (fileSystemStructureStateResponse.getVolumes().size() > 0) {
                List<FileSystemStructureState.Volume> volumes = fileSystemStructureStateResponse.getVolumes()
                        .stream().map(item -> {
                            FileSystemStructureState.Volume volumeDto = new FileSystemStructureState.Volume();
                            volumeDto.setDiskId(item.getDiskId());
                            volumeDto.setDriveLetter(item.getDriveLetter());
                            volumeDto.setName(item.getName());
                            volumeDto.setSize(item.getSize());
                            volumeDto.setStatus(item.getStatus());
                            volumeDto.setLayout(item.getLayout());
                            volumeDto.setTypeName(item.getTypeName());
                            volumeDto.setPath(item.getPath());
                            volumeDto.setUuid(item.getUuid());
                            volumeDto.setPartitionUuid(item.getPartitionUuid());
                            volumeDto.setFileSystem(item.getFileSystem());
                            volumeDto.setFileSystemVersion(item.getFileSystemVersion());
                            volumeDto.setDiskIdentifier(item.getDiskIdentifier());
                            volumeDto.setBoot(item.isBoot());
                            volumeDto.setMountPoint(item.getMountPoint());
                            item.getPhysicalVolumes().stream()
                                    .forEach(el -> {
                                        volumeDto.addPhysicalVolume(el);
                                    });
                            // A volume whose type was never set matches no branch, so its DTO type
                            // is left unset.
                            if (item.getType() == FileSystemStructureStateResponse.Volume.TYPE.PHYSICAL) {
                                volumeDto.setType(FileSystemStructureState.Volume.TYPE.PHYSICAL);
                            } else if (item.getType() == FileSystemStructureStateResponse.Volume.TYPE.LOGICAL) {
                                volumeDto.setType(FileSystemStructureState.Volume.TYPE.LOGICAL);
                            } else if (item.getType() == FileSystemStructureStateResponse.Volume.TYPE.UNKNOWN) {
                                volumeDto.setType(FileSystemStructureState.Volume.TYPE.UNKNOWN);
                            }
                            return volumeDto;
                        }).collect(Collectors.toList());
                fileSystemStructureState.setVolumes(volumes);
            }
        }

        return fileSystemStructureState;
    }

}
