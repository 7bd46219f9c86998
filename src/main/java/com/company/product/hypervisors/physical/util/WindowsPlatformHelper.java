/*
 * Turns the text output of Windows collection scripts into host, CPU, disk, volume, NIC,
 * video-adapter and file-level result objects, and answers OS support questions from OS name and
 * version strings. parseHostInfoResponse reads KEY=VALUE lines and passes each compound value to a
 * per-item parser. That parser splits the value on the sub-info delimiter and reads the nested
 * KEY=VALUE pairs with the same key and value helpers. Numeric-code lookups turn ids into display
 * names, with a fallback for unlisted ids. All helpers are static and keep no state besides the
 * shared group constant, and the interface methods delegate to the same static name checks.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class WindowsPlatformHelper implements PlatformHelper {
    /**
     * Only the first occurrence splits key from value, so a value may itself contain this
     * character.
     */
    private static final String KEY_VALUE_DELIMITER = "=";
    /**
     * Lowercase because getDiskType compares it against a lowercased partition type.
     */
    private static final String DYNAMIC_PARTITION_NAME = "logical disk manager";
    private static final String SUB_INFO_DELIMITER = " @@@ ";
    /**
     * Lowercase because every name check lowercases the OS name before searching for it.
     */
    private static final String WINDOWS_NAME = "windows";

    /**
     * One shared instance: getMachineGroup returns this same object on every call, so a caller
     * that mutates it changes it for all later callers.
     */
    private static final PhysicalMachineGroup WINDOWS_GROUP = new PhysicalMachineGroup()
            .setId(PhysicalConstants.WINDOWS_GROUP);

    @Override
    public boolean isSupportedOs(String osName) {
        // Delegates to the static check so interface callers and static callers apply the same
        // rule.
        return isSupportedWindowsOs(osName);
    }

    @Override
    public boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
        // Only server editions have an upper bound, and a null version never counts as above it. A
        // non-server name such as "Windows 10 Pro" gives false for any version. A positive
        // VersionComparator result against "10.0" with argument 2 counts as above.
        return isWindowsServer(osName) && osVersion != null && VersionComparator.compare(osVersion, "10.0", 2) > 0;
    }

    @Override
    public boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
        // A missing version is not judged too old, so callers are not blocked on incomplete data.
        if (osVersion == null) {
            return false;
        }
        // Servers are measured against "6.2" and every other name against "10.0". For example,
        // version "6.1" counts as below for both a server name and a desktop name, because a
        // negative comparator result means older.
        return isWindowsServer(osName) ? VersionComparator.compare(osVersion, "6.2", 2) < 0
                : VersionComparator.compare(osVersion, "10.0", 2) < 0;
    }

    @Override
    public PhysicalMachineGroup getMachineGroup() {
        return WINDOWS_GROUP;
    }

    @Override
    public String generateOsTypeName() {
        // Resolved through Lang on every call, so the text follows the active localization rather
        // than being cached.
        return Lang.get("name.physical.di.windows.type.name");
    }

    public static String getMachineGroupName() {
        return Lang.get("services.mt.inventory.physical.root.node.group.windows");
    }

    public static boolean isWindowsPlatform(String osName) {
        // The null check comes first so that toLowerCase cannot throw. Locale.ROOT keeps the match
        // independent of the default locale.
        return osName != null && osName.toLowerCase(Locale.ROOT).contains(WINDOWS_NAME);
    }

    public static boolean isSupportedWindowsOs(String osName) {
        // Any one match is enough. "Microsoft Windows Server 2016" passes through the server check
        // and "Microsoft Windows 10 Pro" through the "10" check.
        return isWindowsServer(osName) || isWindows7(osName) || isWindows10(osName) || isWindows11(osName);
    }

    public static boolean isWindows7(String osName) {
        // Looks for "6.1" inside the name string itself, not in a separate version value, so the
        // caller must pass a name that carries the version number.
        return osName != null && osName.toLowerCase().contains(WINDOWS_NAME) && osName.toLowerCase().contains("6.1");
    }

    private static boolean isWindowsServer(String osName) {
        // isWindowsPlatform already rejects null, so the second toLowerCase call is reached only
        // with a non-null name.
        return isWindowsPlatform(osName) && osName.toLowerCase().contains("server");
    }

    public static boolean isWindows10(String osName) {
        // Any "windows" name that contains the substring "10" matches, so this is a substring test
        // on the name only.
        return osName != null && osName.toLowerCase().contains(WINDOWS_NAME) && osName.toLowerCase().contains("10");
    }

    private static boolean isWindows11(String osName) {
        return osName != null && osName.toLowerCase().contains(WINDOWS_NAME) && osName.toLowerCase().contains("11");
    }

    /**
     * Called once for each MEMORY line, so SIZE adds to the running total rather than replacing
     * it, while TYPE is overwritten and the last module seen wins. A non-numeric SIZE or TYPE
     * throws NumberFormatException up through parseHostInfoResponse.
     */
    private static void parseMemoryInfo(String data, CollectHostInfoResponse response) {
        final String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            if (isValidKeyValue(subInfo)) {
                String key = extractKey(subInfo);
                String value = extractValue(subInfo);
                // Blank values are skipped so that the parse calls below never see an empty
                // string.
                if (value.isEmpty()) {
                    continue;
                }

                switch (key) {
                    case "SIZE":
                        // The division is integer and happens per module before summing. For
                        // example, 8589934592 bytes adds 8192, and a module below 1048576 bytes
                        // adds 0.
                        response.setMemorySize(response.getMemorySize() + Long.parseLong(value) / 1048576); // Bytes
                        // to
                        // MB
                        break;
                    case "TYPE":
                        response.setMemoryType(getRamType(Integer.parseInt(value)));
                        break;
                }
            }
        }
    }

    /**
     * Ids without a case here, such as 0 and 23, and any id above 25, fall through to "Unknown".
     */
    private static String getRamType(int typeId) {
        switch (typeId) {
            case 1:
                return "Other";
            case 2:
                return "DRAM";
            case 3:
                return "Synchronous DRAM";
            case 4:
                return "Cache DRAM";
            case 5:
                return "EDO";
            case 6:
                return "EDRAM";
            case 7:
                return "VRAM";
            case 8:
                return "SRAM";
            case 9:
                return "RAM";
            case 10:
                return "ROM";
            case 11:
                return "Flash";
            case 12:
                return "EEPROM";
            case 13:
                return "FEPROM";
            case 14:
                return "EPROM";
            case 15:
                return "CDRAM";
            case 16:
                return "3DRAM";
            case 17:
                return "SDRAM";
            case 18:
                return "SGRAM";
            case 19:
                return "RDRAM";
            case 20:
                return "DDR";
            case 21:
                return "DDR2";
            case 22:
                return "DDR2 FB-DIMM";
            case 24:
                return "DDR3";
            case 25:
                return "FBD2";
            default:
                return "Unknown";
        }
    }

    /**
     * A null or empty output returns a response built with only an error text. Otherwise the OS
     * type is fixed to WINDOWS and each line is dispatched by its key. Lines without '=' and
     * unknown keys are ignored. Repeated scalar keys overwrite, while CPU, DISK, VOLUME, NIC and
     * VIDEO_ADAPTER append one item per line. Number-format failures inside the item parsers
     * propagate to the caller.
     */
    public static CollectHostInfoResponse parseHostInfoResponse(String scriptOutput, SimpleLogger loggerWarn) {
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return new CollectHostInfoResponse("Empty script output");
        }
        final CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
                .setOsType(CollectHostInfoResponse.OS_TYPE.WINDOWS);
        // Accepts both "\n" and "\r\n" line endings; a lone "\r" does not split.
        final String[] lines = scriptOutput.split("\\r?\\n");
        for (final String line : lines) {
            // For "DISK=NAME=Disk 0 @@@ SIZE=100" the key is "DISK" and the value is "NAME=Disk 0
            // @@@ SIZE=100", which is then parsed as nested pairs.
            if (isValidKeyValue(line)) {
                final String key = extractKey(line);
                final String value = extractValue(line);

                switch (key) {
                    case "COLLECTION_ERROR":
                        // Records the reason but keeps parsing, so any fields that follow are
                        // still filled in alongside the error.
                        hostInfoResponse.setErrorMessage(getCollectionErrorReason(value));
                        break;
                    case "OS_NAME":
                        hostInfoResponse.setOsName(value);
                        break;
                    case "OS_VERSION":
                        hostInfoResponse.setOsVersion(value);
                        break;
                    case "OS_DISPLAY_VERSION":
                        hostInfoResponse.setOsDisplayVersion(value);
                        break;
                    case "HOST_NAME":
                        hostInfoResponse.setHostName(value);
                        break;
                    case "BIOS_ID":
                        hostInfoResponse.setBiosId(value);
                        break;
                    case "BIOS_TYPE":
                        hostInfoResponse.setBiosType(getBiosType(value));
                        break;
                    case "CPU":
                        hostInfoResponse.getCpus().add(parseCpuInfo(value));
                        break;
                    case "MEMORY":
                        parseMemoryInfo(value, hostInfoResponse);
                        break;
                    case "DISK":
                        CollectHostInfoResponse.Disk disk = parseDisk(value);
                        // parseDisk returns null only for an empty or zero SIZE. Such disks are
                        // logged through loggerWarn and left out of the list.
                        if (disk == null) {
                            loggerWarn.log(Lang.get("physical.services.discovery.invalid.disk", value));
                        } else {
                            hostInfoResponse.getDisks().add(disk);
                        }
                        break;
                    case "VOLUME":
                        CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
                        // parseVolumeInfo returns null when DEVICE_ID or DRIVER_TYPE is empty.
                        // Such volumes are logged and skipped.
                        if (volume == null) {
                            loggerWarn.log(Lang.get("physical.services.discovery.invalid.volume", value));
                        } else {
                            hostInfoResponse.getVolumes().add(volume);
                        }
                        break;
                    case "NIC":
                        hostInfoResponse.getNics().add(parseNicInfo(value));
                        break;
                    case "VIDEO_ADAPTER":
                        hostInfoResponse.getVideoAdapters().add(parseVideoAdapterInfo(value));
                        break;
                }
            }
        }
        return hostInfoResponse;
    }

    private static boolean isValidKeyValue(String keyValue) {
        // Only the presence of '=' is checked, so "=x" passes and yields an empty key that matches
        // no case.
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    private static String getCollectionErrorReason(String code) {
        // One known code gets its own message; any other code is passed into a generic message as
        // its argument.
        if ("HELPER_TYPES_LANGUAGE_MODE".equals(code)) {
            return Lang.get("physical.services.discovery.collection.error.helper.types.language.mode");
        }
        return Lang.get("physical.services.discovery.collection.error.other", code);
    }

    private static String extractKey(String keyValue) {
        // Both parts are trimmed. "A = b=c" gives key "A" and, from extractValue, value "b=c".
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1, keyValue.length()).trim();
    }

    private static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    private static CollectHostInfoResponse.BIOS_TYPE getBiosType(String value) {
        // Only "bios", in any case, maps to BIOS; every other value, including an empty one, gives
        // UEFI.
        if (value.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        } else {
            // Return UEFI as default
            return CollectHostInfoResponse.BIOS_TYPE.UEFI;
        }
    }

    /**
     * CORES maps an empty value to 0. ARCHITECTURE has no such guard, so an empty value throws
     * NumberFormatException.
     */
    private static CollectHostInfoResponse.Cpu parseCpuInfo(String data) {
        final CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();
        final String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            if (isValidKeyValue(subInfo)) {
                final String key = extractKey(subInfo);
                final String value = extractValue(subInfo);

                switch (key) {
                    case "CPU_DEVICE_ID":
                        cpu.setDeviceId(value);
                        break;
                    case "ARCHITECTURE":
                        cpu.setArchitecture(getProcessorArchitecture(Integer.parseInt(value)));
                        break;
                    case "CORES":
                        cpu.setCoreCount(value.isEmpty() ? 0 : Integer.parseInt(value));
                        break;
                    case "MODEL":
                        cpu.setName(value);
                        break;
                    case "PROCESSOR_ID":
                        cpu.setProcessorId(value);
                        break;
                }
            }
        }
        // The uuid is built after the loop so that both parts are known. Device "CPU0" and
        // processor "ABC" give "CPU0-ABC", and a missing part appears as the text "null".
        cpu.setUuid(cpu.getDeviceId() + "-" + cpu.getProcessorId());
        return cpu;
    }

    /**
     * NAME sets both name and id. A valid SCSI_VALUE later replaces the id, but if SCSI_VALUE
     * comes before NAME, NAME overwrites it again, so the id depends on field order.
     */
    public static CollectHostInfoResponse.Disk parseDisk(String data) {
        final CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();
        final String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            if (isValidKeyValue(subInfo)) {
                final String key = extractKey(subInfo);
                final String value = extractValue(subInfo);

                switch (key) {
                    case "NAME":
                        disk.setName(value);
                        disk.setId(value);
                        break;
                    case "SIZE":
                        // A zero or empty size drops the whole disk at once, and the sub-fields
                        // after it are not read. A non-numeric size throws.
                        if (value.isEmpty() || Long.parseLong(value) == 0) {
                            return null;
                        }
                        disk.setSize(Long.valueOf(value));
                        break;
                    case "DISK_STATUS":
                        disk.setStatus(value);
                        break;
                    case "DISK_CONTROLLER_TYPE":
                        disk.setControllerType(getDiskControllerType(value));
                        break;
                    case "PARTITION_TYPE":
                        disk.setBootRecordType(getBootRecordType(value));
                        disk.setType(getDiskType(value));
                        break;
                    case "IS_CSV_DISK":
                        // Only "TRUE", in any case, gives true; any other text, including an empty
                        // one, gives false.
                        disk.setCsv(value.equalsIgnoreCase("TRUE"));
                        break;
                    case "IS_CLUSTER_DISK":
                        disk.setCluster(value.equalsIgnoreCase("TRUE"));
                        break;
                    case "SCSI_VALUE":
                        if (isValidScsiValue(value)) {
                            disk.setId(value);
                        }
                        break;
                    case "IS_NAKIVO_ISCSI":
                        // Same rule as the other flags: only "TRUE" ignoring case sets it.
                        disk.setNakivoManaged("TRUE".equalsIgnoreCase(value));
                        break;
                }
            }
        }
        return disk;
    }
    
    /**
     * Requires the form "scsi:[a:b:c:d]" with port, target and lun as integers in the first, third
     * and fourth positions. The second position is not checked. An address whose three checked
     * numbers are all zero is rejected.
     */
    public static boolean isValidScsiValue(String value) {
        if (value == null) {
            return false;
        }
        // Trimmed first so surrounding spaces do not defeat the prefix test.
        value = value.trim();

        if (!value.startsWith("scsi:[")) {
            return false;
        }

        // Trace for "scsi:[1:0:2:0]": removing the brackets gives "scsi:1:0:2:0", and substring(5)
        // drops "scsi:" to leave "1:0:2:0", which splits into four parts. "scsi:[1:0:2:]" splits
        // into only three, because split drops trailing empty strings.
        String[] parts = value.replaceAll("\\[", "").replaceAll("]", "").substring(5).split(":");
        if (parts.length != 4) {
            return false;
        }

        try {
            int port = Integer.parseInt(parts[0]);
            int target = Integer.parseInt(parts[2]);
            int lun = Integer.parseInt(parts[3]);

            // "scsi:[1:0:2:0]" returns true because the port is 1, while "scsi:[0:5:0:0]" returns
            // false because the unchecked second part does not count.
            return port != 0 || target != 0 || lun != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String getBootRecordType(String partitionType) {
        // A substring test: any partition type text containing "gpt" gives GPT, and everything
        // else, including an empty value, gives MBR.
        if (partitionType.toLowerCase().contains("gpt")) {
            return "GPT";
        }
        return "MBR";
    }

    private static CollectHostInfoResponse.Disk.TYPE getDiskType(String partitionType) {
        // A partition type containing the lowercase marker text makes the disk DYNAMIC; all other
        // types are BASIC.
        if (partitionType.toLowerCase().contains(DYNAMIC_PARTITION_NAME)) {
            return CollectHostInfoResponse.Disk.TYPE.DYNAMIC;
        }
        return CollectHostInfoResponse.Disk.TYPE.BASIC;
    }

    /**
     * Ids 1 to 6 have names; any other id returns "Unknown".
     */
    private static String getDriverTypeName(int typeId) {
        switch (typeId) {
            case 1:
                return "No root directory";
            case 2:
                return "Removable drive";
            case 3:
                return "Local hard disk";
            case 4:
                return "Network disk";
            case 5:
                return "Compact disk";
            case 6:
                return "RAM disk";
            default:
                return "Unknown";
        }
    }

    /**
     * Only ids 0, 5, 6, 9 and 12 are named; the rest return "Unknown".
     */
    private static String getProcessorArchitecture(int typeId) {
        switch (typeId) {
            case 0:
                return "x86";
            case 5:
                return "ARM";
            case 6:
                return "Intel Itanium-based";
            case 9:
                return "x64 (AMD or Intel)";
            case 12:
                return "ARM64";
            default:
                return "Unknown";
        }
    }

    /**
     * DISK_NAME and a valid SCSI_VALUE both set diskId, so the later of the two wins. The type is
     * set to PHYSICAL only when a non-empty DRIVER_TYPE is present.
     */
    public static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
        final CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();
        final String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            if (isValidKeyValue(subInfo)) {
                final String key = extractKey(subInfo);
                final String value = extractValue(subInfo);

                switch (key) {
                    case "DEVICE_ID":
                        if (value.isEmpty()) {
                            return null;
                        }
                        // The uuid is the text between the first '{' and the first '}', and the
                        // path runs up to and including that '}'. For example "\\?\Volume{ab-12}\"
                        // gives uuid "ab-12" and path "\\?\Volume{ab-12}". A value without '}'
                        // makes substring throw.
                        volume.setUuid(value.substring(value.indexOf("{") + 1, value.indexOf("}")));
                        volume.setPath(value.substring(0, value.indexOf("}") + 1));
                        break;
                    case "SIZE":
                        volume.setSize(value.isEmpty() ? 0 : Long.parseLong(value));
                        break;
                    case "DRIVER_TYPE":
                        if (value.isEmpty()) {
                            return null;
                        }
                        volume.setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);
                        // A non-numeric type id throws NumberFormatException; the empty case is
                        // handled just above.
                        volume.setTypeName(getDriverTypeName(Integer.parseInt(value)));
                        break;
                    case "FILE_SYSTEM":
                        volume.setFileSystem(value);
                        break;
                    case "DISK_NAME":
                        volume.setDiskId(value);
                        break;
                    case "DRIVE_LETTER":
                        volume.setDriveLetter(value);
                        break;
                    case "VOLUME_LABEL":
                        volume.setName(value);
                        break;
                    case "VOLUME_LAYOUT":
                        volume.setLayout(value);
                        break;
                    case "VOLUME_STATUS":
                        volume.setStatus(value);
                        break;
                    case "IS_BOOT":
                        volume.setBoot(value.equalsIgnoreCase("TRUE"));
                        break;
                    case "SCSI_VALUE":
                        if (isValidScsiValue(value)) {
                            // Stored trimmed so it matches the trimmed form that isValidScsiValue
                            // checked.
                            volume.setDiskId(value.trim());
                        }
                        break;
                }
            }
        }
        return volume;
    }

    private static CollectHostInfoResponse.Nic parseNicInfo(String data) {
        final CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();
        final String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            if (isValidKeyValue(subInfo)) {
                final String key = extractKey(subInfo);
                final String value = extractValue(subInfo);

                switch (key) {
                    case "MAC":
                        nic.setMac(value);
                        // The MAC doubles as the uuid, so two NICs reporting the same MAC share
                        // one identity.
                        nic.setUuid(value);
                        break;
                    case "IP":
                        String ipV4 = value.equals("") ? value : value.split(" ")[0];
                        nic.setIp(ipV4);
                        break;
                    case "NAME":
                        nic.setName(value);
                        break;
                }
            }
        }
        return nic;
    }

    private static CollectHostInfoResponse.VideoAdapter parseVideoAdapterInfo(String data) {
        final CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();
        final String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            if (isValidKeyValue(subInfo)) {
                final String key = extractKey(subInfo);
                final String value = extractValue(subInfo);

                switch (key) {
                    case "DEVICE_ID":
                        videoAdapter.setDeviceId(value);
                        break;
                    case "NAME":
                        // The NAME field is stored as the vendor.
                        videoAdapter.setVendor(value);
                        break;
                    case "SIZE":
                        // Two integer divisions turn bytes into MB: 4294967296 becomes 4096, and
                        // an empty value becomes 0.
                        videoAdapter.setMemorySize(value.isEmpty() ? 0 : (Long.parseLong(value) / 1024) / 1024);
                        break;
                    case "MODEL":
                        // MODEL is a numeric code with no empty guard, so an empty or non-numeric
                        // value throws.
                        videoAdapter.setModel(getVideoArchitectureTypeName(Integer.parseInt(value)));
                        break;
                }
            }
        }
        return videoAdapter;
    }

    /**
     * Id 2 returns "Unknown", while any id without a case returns "Non", so the two results
     * differ.
     */
    private static String getVideoArchitectureTypeName(int typeId) {
        switch (typeId) {
            case 1:
                return "Other";
            case 2:
                return "Unknown";
            case 3:
                return "CGA";
            case 4:
                return "EGA";
            case 5:
                return "VGA";
            case 6:
                return "SVGA";
            case 7:
                return "MDA";
            case 8:
                return "HGC";
            case 9:
                return "MCGA";
            case 10:
                return "8514A";
            case 11:
                return "XGA";
            case 12:
                return "Linear Frame Buffer";
            case 160:
                return "PC-98";
            default:
                return "Non";
        }
    }

    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(String type) {
        CollectHostInfoResponse.Disk.CONTROLLER_TYPE controllerType;
        // An exact, case-sensitive string match. SAS, SCSI and iSCSI bus names share SCSI, ATA and
        // ATAPI share IDE, and any unlisted name gives UNKNOWN.
        switch (type) {
            case "BusTypeSas":
            case "BusTypeScsi":
            case "BusTypeiScsi":
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;
                break;
            case "BusTypeAta":
            case "BusTypeAtapi":
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;
                break;
            case "BusTypeSata":
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;
                break;
            case "BusTypeUsb":
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.USB;
                break;
            case "BusTypeRAID":
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.RAID;
                break;
            case "BusTypeMax":
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;
                break;
            default:
                controllerType = CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
                break;
        }
        return controllerType;
    }

    /**
     * Maps each device id (text up to and including the first ':') to the rest of its line with
     * all spaces removed. For example "E:      15728640" becomes key "E:" with value "15728640".
     * Duplicate ids overwrite, and a line without ':' gets an empty key. A null output throws on
     * toString.
     */
    public static HashMap<String, String> bmrGetFlashDrivesFromPromptOutput(String scriptOutput) {
        final HashMap<String, String> outputs = new HashMap<>();
        // Splits on "\r" and "\n" separately, so a "\r\n" ending leaves an empty line, which the
        // blank-line test below skips.
        final String[] scriptOutputs = scriptOutput.toString().split("\\r|\\n");
        for (final String output : scriptOutputs) {
            // Skips the header line, separator lines containing "--" and blank lines, so only data
            // rows are parsed.
            if (!output.contains("DeviceID") && !output.equals("") && !output.contains("--")) {
                final String deviceInfo = output.replace("\\r", "").replace(" ", "");
                final String deviceId = deviceInfo.substring(0, deviceInfo.indexOf(":") + 1);
                final String deviceSize = deviceInfo.substring(deviceInfo.indexOf(":") + 1);
                outputs.put(deviceId, deviceSize);
            }
        }
        return outputs;
    }

    /**
     * Branches on the request command. A null path in a LIST_FOLDER request lists drives, and a
     * non-null path lists the subfolders of that path. Every branch returns a DTO rather than
     * throwing on script errors, although malformed listing lines can still throw while being
     * parsed.
     */
    public static FileLevelResponseDto parseFileLevelInfoResponse(CollectFileLevelInfoResponse response, CollectFileLevelInfoRequest request) {
        String path = request.getTargetFolder();
        String scriptOutput = response.getRawDataResult();
        final FileLevelResponseDto dto = new FileLevelResponseDto();
        switch (request.getCommand()) {
            case LIST_FOLDER:
                if (scriptOutput == null) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                    break;
                } else if (scriptOutput.contains("UnauthorizedAccess")) {
                    // No break here: the access message is set and parsing continues, so whatever
                    // lines the output holds are still turned into items.
                    dto.setErrorMessage(Lang.get("physical.filelevel.windows.error.folder.permission.access.exception")).setExist(true);
                } else if (scriptOutput.contains("ItemNotFound") || scriptOutput.contains("ObjectNotFound")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.windows.error.file.not.found.exception")).setExist(false);
                    break;
                }
                final String[] rawLines = scriptOutput.split("\\r?\\n");
                List<String> lines = new ArrayList<>();
                for (String line : rawLines) {
                    // Removes leftover line-break characters and any character from U+FEFF to
                    // U+FFFF, so a byte-order mark at the start does not spoil the first line.
                    String newLine = line.replaceAll("(\\r|\\n)", "").replaceAll("[\ufeff-\uffff]", "");
                    lines.add(newLine);
                }
                List<FileLevelItemDto> folders = new ArrayList<>();
                if (path == null) {
                    for (String line : lines) {
                        // The positive limit keeps trailing empty strings. "C: 3 " splits into
                        // "C:", "3" and "", so the empty third part selects the default disk name.
                        // "C: 3 System" gives drive id "C:" and name "System".
                        final String[] parts = line.split(" +", 32);
                        if (parts.length > 2 && parts[1].equals("3")) {
                            final FileLevelItemDto folder = new FileLevelItemDto();
                            // The first two columns are removed from the front of the line, so a
                            // label containing spaces is kept whole.
                            line = line.replaceFirst(parts[0], "").trim();
                            final String diskName = line.replaceFirst(parts[1], "").trim();
                            if (diskName.length() == 0 || parts[2].length() == 0) {
                                folder.setFolderName(Lang.get("physical.filelevel.windows.default.disk.name"));
                            } else {
                                folder.setFolderName(diskName);
                            }
                            folder.setDriveId(parts[0]);
                            folders.add(folder);
                        }
                    }
                } else {
                    // Each entry takes three lines: a type line, a time in seconds and a name.
                    // Only entries whose type line starts with "d" become folders. A line count
                    // that is not a multiple of three makes get(i + 2) throw.
                    for (int i = 0; i < lines.size(); i += 3) {
                        if (lines.get(i).startsWith("d")) {
                            final FileLevelItemDto folder = new FileLevelItemDto();
                            String folderName = lines.get(i + 2);
                            folder.setFolderName(folderName.trim());
                            // The script reports seconds and DateTime expects milliseconds, so
                            // "60" becomes 60000 ms.
                            final DateTime dateTime = new DateTime(Long.parseLong(lines.get(i + 1)) * 1000);
                            folder.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()));
                            folder.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));
                            folders.add(folder);
                        }
                    }
                }
                // Set even when the access message was recorded above, so such a result has both
                // an error and exist=true.
                dto.setItems(folders).setExist(true);
                break;
            case CHECK_FOLDER:
                if (scriptOutput == null) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                } else {
                    // A case-insensitive substring test, so any output containing "true" counts as
                    // existing.
                    dto.setExist(scriptOutput.toLowerCase().contains("true"));
                }
                break;
            default:
                // Existence is left unset for an unknown command; only the message is filled in.
                dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
        }
        return dto;
    }
}
