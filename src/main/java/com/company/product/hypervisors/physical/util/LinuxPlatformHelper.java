/*
 * Parses the key=value text printed by a host-information script into a CollectHostInfoResponse,
 * and checks a reported OS name and version against a built-in table of supported Linux
 * distributions. parseHostInfoResponse splits the output into lines and strips sudo password
 * prompts. It sends each record to a per-kind parser that splits the value on " @@@ " into further
 * key=value pairs. It then links logical volumes to physical volumes and normalizes the memory
 * size. The OS checks first fold any Ubuntu name into "Ubuntu Server" or "Ubuntu Desktop", then
 * look up the table by exact lowercase name and fall back to a substring match.
 * parseFileLevelInfoResponse separately turns folder-listing, folder-check and mount-point script
 * output into a FileLevelResponseDto.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.plugins.physical.common.Constants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance methods serve the PlatformHelper contract, while most parsing helpers are static
 * and need no instance.
 */
public class LinuxPlatformHelper implements PlatformHelper {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxPlatformHelper.class);

    public static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.sh";
    public static final String COLLECT_HOST_INFO_AIX_SCRIPT_FILE = "scripting/aix/collecthostinfo.sh";
    public static final String COLLECT_HOST_INFO_SCRIPT_FILE_NAME = "collecthostinfo.sh";

    private static final String KEY_VALUE_DELIMITER = "=";
    /**
     * Separates sub-records inside one value. It is passed to String.split as a regex, but it
     * holds no metacharacters, so it matches literally, including both surrounding spaces.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";
    /**
     * Used by parseCpuInfo to cut longer MODEL values to their first 255 characters.
     */
    private static final int MAX_CPU_MODEL_LENGTH = 255;
    /**
     * Keys are lowercase names. The first array element is the minimum supported version and the
     * last is the maximum; the version checks read only those two, so middle entries such as
     * "20.04" are never compared.
     */
    private static final Map<String, String[]> LINUX_OS_SUPPORTED = new HashMap<String, String[]>() {
        {
            put("ubuntu", new String[] { "16.04", "20.04", "26.10" });
            put("ubuntu server", new String[] { "16.04", "20.04", "26.10" });
            put("ubuntu desktop", new String[] { "18.04", "20.04", "26.10" });
            put("rhel", new String[] { "7.0", "10.2" });
            put("redhat", new String[] { "7.0", "10.2" });
            put("red hat", new String[] { "7.0", "10.2" });
            put("ol", new String[] { "7.0", "10.2" });
            put("oracle linux", new String[] { "7.0", "10.2" });
            put("almalinux", new String[] { "8.7", "10.2" });
            put("centos", new String[] { "7.0", "10.2" });
            put("rocky", new String[] { "7.0", "10.2" });
            put("cloudlinux", new String[] { "7.0", "10.2" });
            put("fedora", new String[] { "40", "44" });
            put("sles", new String[] { "12.0", "16.1"});
            put("sled", new String[] { "12.0", "16.1"});
            put("suse", new String[] { "12.0", "16.1"});
            put("debian", new String[] { "10.1", "13.7" });
            put("linuxmint", new String[] { "7", "22.3" });
            put("linux mint", new String[] { "22.0", "22.3" });
            put("lmde", new String[] { "7", "7" });
        }
    };

    /**
     * getMachineGroup returns this one shared instance on every call.
     */
    private static final PhysicalMachineGroup LINUX_GROUP = new PhysicalMachineGroup()
    		.setId(PhysicalConstants.LINUX_GROUP);
    
    @Override
    public boolean isSupportedOs(String osName) {
        return isSupportedLinuxOs(osName);
    }

    @Override
    public boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
        // An OS name with no table entry yields null here, so this check and the minimum check
        // both return false for it.
        String[] versions = getVersions(osName);
        if (versions != null) {
            // Counts the dot-separated parts of the reported version, e.g. 2 for "22.04" and 3 for
            // "22.04.3", and passes that count to VersionComparator together with the table's last
            // (maximum) entry.
            int partCount = StringUtils.countMatches(osVersion, ".") + 1;
            return VersionComparator.compare(osVersion, versions[versions.length - 1], partCount) > 0;
        }
        return false;
    }

    @Override
    public boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
        String[] versions = getVersions(osName);
        if (versions != null) {
            int partCount = StringUtils.countMatches(osVersion, ".") + 1;
            // Same part count as the maximum check, but compared against the table's first
            // (minimum) entry.
            return VersionComparator.compare(osVersion, versions[0], partCount) < 0;
        }
        return false;
    }

    @Override
    public PhysicalMachineGroup getMachineGroup() {
        return LINUX_GROUP;
    }

    @Override
    public String generateOsTypeName() {
        return Lang.get("name.physical.di.linux.type.name");
    }

	/**
	 * Static so that it can be used without a helper instance; it returns the localized label of
	 * the Linux group node.
	 */
	public static String getMachineGroupName() {
		return Lang.get("services.mt.inventory.physical.root.node.group.linux");
	}

    /**
     * Ubuntu names are canonicalized first, so "Ubuntu 22.04 LTS" is looked up as "ubuntu
     * desktop". A null name throws NullPointerException at toLowerCase.
     */
    private String[] getVersions(String osName) {
        osName = extractUbuntuOsNameFromPrettyName(osName);
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if (versions == null) {
            // Fallback when there is no exact key: the first key contained in the name wins, e.g.
            // "Rocky Linux" matches "rocky". HashMap iteration order decides which key is found
            // first when a name contains more than one key.
            for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                if (osName.toLowerCase().contains(entry.getKey())) {
                    versions = entry.getValue();
                    break;
                }
            }
        }
        return versions;
    }

    /**
     * Uses the same exact-then-substring lookup as getVersions, but only reports whether any entry
     * matched.
     */
    public static boolean isSupportedLinuxOs(String osName) {
        osName = extractUbuntuOsNameFromPrettyName(osName);
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if(versions != null) {
            return true;
        }
        for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
            if (osName.toLowerCase().contains(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any name containing "ubuntu" in any case becomes "Ubuntu Server" if it also contains
     * "server" anywhere, otherwise "Ubuntu Desktop". Other names, and null, are returned
     * unchanged.
     */
    public static String extractUbuntuOsNameFromPrettyName(String prettyName) {
        if (prettyName != null && prettyName.toLowerCase().contains("ubuntu")) {
            if (prettyName.toLowerCase().contains("server")) {
                return "Ubuntu Server";
            } else {
                return "Ubuntu Desktop";
            }
        }
        return prettyName;
    }

    public static CollectHostInfoResponse parseHostInfoResponse(String scriptOutput) {
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            // Empty or null output does not throw; it yields a response built with only this
            // message.
            return new CollectHostInfoResponse("Empty script output");
        }
    	
        // Defaults to LINUX; an OS_NAME containing "AIX" switches the type later in the loop.
        CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
        		.setOsType(CollectHostInfoResponse.OS_TYPE.LINUX);
        // Splits on LF or CRLF, so output with Windows line endings parses the same way.
        String[] lines = scriptOutput.split("\\r?\\n");
        // PV records are collected here rather than in the volume list; they are used only to link
        // logical volumes after all lines are read.
        List<CollectHostInfoResponse.Volume> pvs = new ArrayList<CollectHostInfoResponse.Volume>();
        for (String line : lines) {
            // Prompt text can prefix a data line, so it is removed before the key is read.
            line = trimSudoPasswordText(line);
            // Lines without '=' are skipped silently. Unrecognized keys fall through to the
            // default case and are ignored too.
            if (isValidKeyValue(line)) {
                String key = extractKey(line);
                String value = extractValue(line);
                switch (key) {
                    case "OS_NAME":
                        // Removes the first and last characters on the assumption that a leading
                        // quote has a matching closing one, e.g. "\"Ubuntu\"" becomes "Ubuntu".
                        if (value.startsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        hostInfoResponse.setOsName(value);
                        
            			// The check is case-sensitive: only an uppercase "AIX" in the name sets
            			// the AIX type.
            			if (hostInfoResponse.getOsName().contains(CollectHostInfoResponse.OS_TYPE.AIX.name())) {
            				hostInfoResponse.setOsType(CollectHostInfoResponse.OS_TYPE.AIX);
            			}
                        break;
                    case "OS_VERSION":
                        if (value.startsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        hostInfoResponse.setOsVersion(value);
                        break;
                    case "HOST_NAME":
                        hostInfoResponse.setHostName(value);
                        break;
                    case "BIOS_TYPE":
                        hostInfoResponse.setBiosType(getBiosType(value));
                        break;
                    case "BIOS_ID":
                        hostInfoResponse.setBiosId(value);
                        break;
                    case "CPU":
                        // Each CPU line adds its own entry, so several CPU lines produce several
                        // Cpu objects.
                        hostInfoResponse.getCpus().add(parseCpuInfo(value));
                        break;
                    case "MEMORY":
                        // MEMORY values from all lines are summed. A non-numeric value throws
                        // NumberFormatException, which aborts the whole parse.
                        long memory = Long.parseLong(value);
                        hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() + memory);
                        break;
                    case "MEMORY_TYPE":
                        hostInfoResponse.setMemoryType(value);
                        break;
                    case "DISK":
                        CollectHostInfoResponse.Disk disk = parseDisk(value);
                        // A disk is dropped when parseDisk returns null (empty PARTITION_TYPE) or
                        // when its driver type maps to UNKNOWN.
                        if (disk != null && !CollectHostInfoResponse.Disk.TYPE.UNKNOWN.equals(disk.getType()))
                            hostInfoResponse.getDisks().add(disk);
                        break;
                    case "VOLUME":
                        CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
                        // Volumes are kept only if parsing did not return null, the type is known,
                        // and the name does not start with "/dev/loop".
                        if (volume != null && !CollectHostInfoResponse.Volume.TYPE.UNKNOWN.equals(volume.getType())) {
                            if (!volume.getName().startsWith("/dev/loop"))
                                hostInfoResponse.getVolumes().add(volume);
                        }
                        break;
                    case "PV":
                        CollectHostInfoResponse.Volume pv = parsePhysicalVolume(value);
                        pvs.add(pv);
                        break;
                    case "LVM":
                        // Merges by UUID: when an already listed volume has the same UUID, this
                        // line's single PV name is added to it once instead of adding a second
                        // entry. Repeated LVM lines for one logical volume therefore accumulate
                        // their PV names on the first entry.
                        CollectHostInfoResponse.Volume lvm = parseLvmInfo(value);
                        boolean parsed = false;
                        for (CollectHostInfoResponse.Volume parsedVolume : hostInfoResponse.getVolumes()) {
                            if (parsedVolume.getUuid().equals(lvm.getUuid())) {
                                if (lvm.getPhysicalVolumes().size() == 1) {
                                    if (!parsedVolume.getPhysicalVolumes().contains(lvm.getPhysicalVolumes().get(0)))
                                        parsedVolume.addPhysicalVolume(lvm.getPhysicalVolumes().get(0));
                                }
                                parsed = true;
                            }
                        }
                        if (!parsed) {
                            hostInfoResponse.getVolumes().add(lvm);
                        }
                        break;
                    case "NIC":
                        CollectHostInfoResponse.Nic nic = parseNicInfo(value);
                        // NICs whose MAC is null or empty are dropped.
                        if (nic.getMac() != null && !nic.getMac().isEmpty()) {
                            hostInfoResponse.getNics().add(nic);
                        }
                        break;
                    case "VIDEO_ADAPTER":
                        CollectHostInfoResponse.VideoAdapter videoAdapter = parseVideoAdapter(value);
                        hostInfoResponse.getVideoAdapters().add(videoAdapter);
                        break;
                    case "CPU_ARCHITECTURE":
                        hostInfoResponse.setCpuArchitecture(getCpuArchitecture(value));
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs after every line is read because PV and LVM lines may come in any order. Only
        // logical volumes whose LVM lines named no physical volume are filled here. A PV is linked
        // when its LOGICAL_VOLUME value contains the volume path not followed by another name
        // character, and each PV name is added once.
        for (CollectHostInfoResponse.Volume volume : hostInfoResponse.getVolumes()) {
            if (volume.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL) &&
                    volume.getPhysicalVolumes().size() == 0) {
                for (CollectHostInfoResponse.Volume pv : pvs) {
                    // Example: volume path "/dev/vg/root" matches a PV whose LOGICAL_VOLUME value
                    // contains "/dev/vg/root", but not one that contains only "/dev/vg/root2" or
                    // "/dev/vg/root-snap".
                    if (Pattern.compile(Pattern.quote(volume.getPath()) + "(?![\\w.+-])").matcher(pv.getPath()).find()) {
                        if (!volume.getPhysicalVolumes().contains(pv.getName()))
                            volume.addPhysicalVolume(pv.getName());
                    }
                }
            }
        }
        // Must run after the loop, because MEMORY lines are summed first and the scaling applies
        // to the total.
        normalizeMemorySize(hostInfoResponse);
        return hostInfoResponse;
    }

    // Sizes up to 128 are scaled by 1024; the result is rounded up to a multiple of 4
    public static void  normalizeMemorySize(CollectHostInfoResponse hostInfoResponse) {
        // Examples: a total of 16 becomes 16384; 3 becomes 3072, which is already a multiple of 4;
        // 0 stays 0.
        if (hostInfoResponse.getMemorySize() <= 128) {
            hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() * 1024);
        }
        if (hostInfoResponse.getMemorySize() % 4 > 0) {
            long memSize = hostInfoResponse.getMemorySize();
            // Adds at most 3, e.g. 8190 becomes 8192.
            while (memSize % 4 != 0) {
                memSize += 1;
            }
            hostInfoResponse.setMemorySize(memSize);
        }
    }

    /**
     * Cuts everything up to the first colon plus one more character, e.g. "[sudo] password for
     * user: OS_NAME=x" becomes "OS_NAME=x". The loop repeats for stacked prompts. With no colon in
     * the line it drops only the first character, which still ends the loop.
     */
    public static String trimSudoPasswordText(String responseText) {
        while (responseText.startsWith("[sudo] password")) {
            responseText = responseText.substring(responseText.indexOf(":") + 2);
        }
        return responseText;
    }

    public static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    /**
     * The key is the trimmed text before the first '='. Callers must first check that '=' is
     * present, because without it substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public static String extractKey(String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    /**
     * Everything after the first '=' is kept, so nested pairs survive. For example, "CPU=UUID=a
     * @@@ CORES=4" gives key "CPU" and value "UUID=a @@@ CORES=4".
     */
    public static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1).trim();
    }

    /**
     * Only "bios" in any case maps to BIOS; every other value, including an empty one, maps to
     * UEFI.
     */
    public static CollectHostInfoResponse.BIOS_TYPE getBiosType(String value) {
        if (value.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        }
        return CollectHostInfoResponse.BIOS_TYPE.UEFI;
    }

    /**
     * Matching ignores case; an unlisted architecture string yields NOT_DETECT rather than an
     * error.
     */
    public static Constants.ARCH getCpuArchitecture(String value) {
        switch (value.toLowerCase()) {
            case "x86_64": return Constants.ARCH.x86_64;
            case "x32": return Constants.ARCH.x32;
            case "ppc64le": return Constants.ARCH.PPC64LE;
            case "powerpc": return Constants.ARCH.POWERPC;
            default: return Constants.ARCH.NOT_DETECT;
        }
    }

    /**
     * Each " @@@ " sub-entry must contain '=', or extractKey throws. A non-numeric CORES value
     * throws NumberFormatException.
     */
    public static CollectHostInfoResponse.Cpu parseCpuInfo(String data) {
        CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "UUID":
                    cpu.setUuid(value);
                    break;
                case "CORES":
                    cpu.setCoreCount(Integer.parseInt(value));
                    break;
                case "MODEL":
                    cpu.setName(value != null && value.length() > MAX_CPU_MODEL_LENGTH ? value.substring(0, MAX_CPU_MODEL_LENGTH) : value);
                    break;
                default:
                    break;
            }
        }
        return cpu;
    }

    /**
     * The delimiter is treated as a regex; String.split drops trailing empty strings.
     */
    public static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    public static CollectHostInfoResponse.Disk parseDisk(String data) {
        CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "ID":
                    disk.setName(value);
                    // The name keeps the device path while the id replaces every "/" with "_",
                    // e.g. "/dev/sda" gives id "_dev_sda". parseVolumeInfo reverses this to match
                    // boot partitions.
                    disk.setId(value.replaceAll("/", "_"));
                    break;
                case "SIZE":
                    disk.setSize(Long.valueOf(value));
                    break;
                case "DRIVER_TYPE":
                    int driverType = Integer.parseInt(value);
                    disk.setType(getDiskType(driverType));
                    break;
                case "PARTITION_TYPE":
                    // Returning here ignores any remaining sub-entries, and the caller then drops
                    // the disk.
                    if (value.isEmpty())
                        return null;
                    disk.setBootRecordType(getPartitionType(value));
                    break;
                case "DISK_CONTROLLER_TYPE":
                    disk.setControllerType(getDiskControllerType(value));
                    break;
                case "DiskSectorSize":
                    // An empty sector size falls back to 4096; any other non-numeric value throws
                    // NumberFormatException.
                    if (StringUtils.isEmpty(value))
                    	value = "4096";
            		disk.setSectorSize(Integer.valueOf(value));
            		break;
                case "IS_NAKIVO_ISCSI":
                	// Set to true only for the value "true" in any case.
                	disk.setNakivoManaged("TRUE".equalsIgnoreCase(value));
                	break;
                case "NAME":
                default:
                    break;
            }
        }
        return disk;
    }

    /**
     * Codes 0 and 2 map to BASIC; every other code maps to UNKNOWN, which makes
     * parseHostInfoResponse drop the disk.
     */
    private static CollectHostInfoResponse.Disk.TYPE getDiskType(int driverType) {
        if (driverType != 0 && driverType != 2) {
            return CollectHostInfoResponse.Disk.TYPE.UNKNOWN;
        }
        return CollectHostInfoResponse.Disk.TYPE.BASIC;
    }

    /**
     * Returns null for an empty DISK_ID or for the PARTITION_TYPE values "0x0f" and "0x5". An
     * empty DRIVER_TYPE yields type UNKNOWN; the caller drops volumes in both cases.
     */
    private static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "VOLUME_ID":
                    volume.setPath(value);
                    break;
                case "NAME":
                    volume.setName(value);
                    break;
                case "SIZE":
                    volume.setSize(Long.valueOf(value));
                    break;
                case "DRIVER_TYPE":
                    if (value == null || value.isEmpty()) {
                        volume.setType(CollectHostInfoResponse.Volume.TYPE.UNKNOWN);
                    } else {
                        int driverType = Integer.parseInt(value);
                        // Records the readable name from getDriverTypeName alongside the mapped
                        // type, e.g. code 9 gives "LVM" and LOGICAL.
                        volume.setTypeName(getDriverTypeName(driverType));
                        volume.setType(getVolumeType(driverType));
                    }
                    break;
                case "DISK_ID":
                    if (value.isEmpty())
                        return null;
                    volume.setDiskId(value.replaceAll("/", "_"));
                    break;
                case "PARTITION_TYPE":
                    if ("0x0f".equalsIgnoreCase(value) || "0x5".equalsIgnoreCase(value)) {
                        return null;
                    }
                    break;
                case "PARTITION_UUID":
                    volume.setUuid(value);
                    break;
                case "DISK_IDENTIFIER":
                    // Strips a leading "0x" so the identifier can be joined directly into a
                    // generated UUID below.
                    if (value.startsWith("0x")) {
                        value = value.substring(2);
                    }
                    volume.setDiskIdentifier(value);
                    break;
                case "BOOT_VOLUME_NUMBER":
                    // Depends on DISK_ID and VOLUME_ID appearing earlier on the same line; if they
                    // come later, the volume is marked not boot.
                    if (value != null && volume.getDiskId() != null && volume.getPath() != null) {
                        try {
                            int volNum = Integer.parseInt(value);
                            String diskPath = volume.getDiskId().replaceAll("_", "/");
                            // Example: disk id "_dev_nvme0n1" with number 1 becomes
                            // "/dev/nvme0n1"; the volume is boot if its path is "/dev/nvme0n11" or
                            // "/dev/nvme0n1p1". Disk "/dev/sda" with number 2 matches "/dev/sda2".
                            if (volume.getPath().equals(diskPath + volNum) || volume.getPath().equals(diskPath + "p" + volNum)) {
                                volume.setBoot(true);
                            } else {
                                volume.setBoot(false);
                            }
                        } catch (Exception ex) {
                            // A blank value is expected and is not logged; only non-blank
                            // non-numeric values produce the warning.
                            if (!value.trim().isEmpty()) {
                                LOG.warn("Non-numeric BOOT_VOLUME_NUMBER \"{}\" for volume \"{}\" on disk \"{}\"; volume will not be marked as boot", value, volume.getPath(), volume.getDiskId());
                            }
                            volume.setBoot(false);
                        }
                    } else {
                        volume.setBoot(false);
                    }
                    break;
                case "UUID":
                default:
                    break;
            }
        }
        // Without a partition UUID, build one from the disk identifier and the partition number
        if (volume.getUuid() == null || volume.getUuid().isEmpty()) {
            // Group 2 holds the last run of digits in the path. For
            // path "/dev/sda1" and disk identifier "abcd" the UUID becomes "abcd-01". A path with
            // no digit leaves the UUID unset.
            String pattern = "(.*?)(\\d+)(\\D*)$";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(volume.getPath());
            if (m.find()) {
                String partitionNo = m.group(2);
                // Pads single-digit partition numbers to two digits, so "/dev/sda12" gives
                // "<id>-12" while "/dev/sda1" gives "<id>-01".
                if (partitionNo.length() == 1) {
                    volume.setUuid(volume.getDiskIdentifier() + "-0" + partitionNo);
                } else {
                    volume.setUuid(volume.getDiskIdentifier() + "-" + partitionNo);
                }
            }
        }
        return volume;
    }

    /**
     * Codes 0 and 2 map to PHYSICAL and code 9 to LOGICAL; everything else is UNKNOWN. A null
     * argument throws NullPointerException on unboxing.
     */
    public static CollectHostInfoResponse.Volume.TYPE getVolumeType(Integer driverType) {
        if (driverType != 0 && driverType != 2) {
            if (driverType == 9) {
                return CollectHostInfoResponse.Volume.TYPE.LOGICAL;
            }
            return CollectHostInfoResponse.Volume.TYPE.UNKNOWN;
        }
        return CollectHostInfoResponse.Volume.TYPE.PHYSICAL;
    }

    /**
     * The PV device path is stored as the name, and LOGICAL_VOLUME is stored as the path; the
     * linking loop in parseHostInfoResponse matches on that path and adds the name.
     */
    public static CollectHostInfoResponse.Volume parsePhysicalVolume(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume()
        		.setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "UUID":
                    volume.setUuid(value);
                    break;
                case "PATH":
                    volume.setName(value);
                    break;
                case "VG_NAME":
                    volume.setVgName(value);
                    break;
                case "SIZE":
                    // Scales the reported count by 512, e.g. 2048 becomes 1048576.
                    volume.setSize(Long.parseLong(value) * 512);
                    break;
                case "LOGICAL_VOLUME":
                    volume.setPath(value);
                    break;
                default:
                    break;
            }
        }
        return volume;
    }

    public static CollectHostInfoResponse.Volume parseLvmInfo(String data) {
        // Type is fixed to LOGICAL. Each VOLUME sub-entry adds one physical volume name, so a
        // single line may name several.
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume().setType(CollectHostInfoResponse.Volume.TYPE.LOGICAL);
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "UUID":
                    volume.setUuid(value);
                    break;
                case "PATH":
                    // The same value serves as both path and name; the path is what the post-loop
                    // PV linking matches against.
                    volume.setPath(value);
                    volume.setName(value);
                    break;
                case "SIZE":
                    volume.setSize(Long.parseLong(value) * 512);
                    break;
                case "VOLUME":
                    volume.addPhysicalVolume(value);
                    break;
                case "FILE_SYSTEM":
                    volume.setFileSystem(value);
                    break;
                case "FILE_SYSTEM_VERSION":
                    volume.setFileSystemVersion(value);
                    break;
                default:
                    break;
            }
        }
        // For a "vfat" file system (any case) with a non-empty version, the version replaces the
        // name, e.g. "vfat" with version "FAT32" becomes "FAT32".
        if (volume.getFileSystemVersion() != null &&
                !volume.getFileSystemVersion().isEmpty() &&
                volume.getFileSystem().equalsIgnoreCase("vfat"))
            volume.setFileSystem(volume.getFileSystemVersion());
        return volume;
    }

    public static CollectHostInfoResponse.Nic parseNicInfo(String data) {
        CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "MAC":
                    nic.setMac(value);
                    // The MAC also serves as the NIC's UUID.
                    nic.setUuid(value);
                    break;
                case "IP":
                    nic.setIp(value);
                    break;
                case "NAME":
                    nic.setName(value);
                    break;
                default:
                    break;
            }
        }
        return nic;
    }

    public static CollectHostInfoResponse.VideoAdapter parseVideoAdapter(String data) {
        CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();
        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);
            switch (key) {
                case "VENDOR":
                    videoAdapter.setVendor(value);
                    break;
                case "SIZE":
                    // A missing or non-numeric SIZE becomes 0 instead of throwing.
                    videoAdapter.setMemorySize(!value.isEmpty() && StringUtils.isNumeric(value) ? Long.parseLong(value) : 0);
                    break;
                case "MODEL":
                    videoAdapter.setModel(value);
                    break;
                default:
                    break;
            }
        }
        return videoAdapter;
    }

    /**
     * Matching ignores case: "msdos" becomes "MBR", both "GPT" forms become "GPT", and anything
     * unlisted becomes "Unknown".
     */
    private static String getPartitionType(String partitionTable) {
        switch (partitionTable.toUpperCase()) {
            case "MSDOS": return "MBR";
            case "GPT":
            case "GPT_SYNC_MBR": return "GPT";
            case "LOOP": return "Raw disk access";
            default: return "Unknown";
        }
    }

    /**
     * Several bus names share one type: SAS, SPI, SCSI and ISCSI map to SCSI; ATA and IDE map to
     * IDE; SATA and AHCI map to SATA. Anything else falls through to UNKNOWN.
     */
    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(String type) {
    	
        switch (type.toUpperCase()) {
            case "NVME": return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;
            case "PVSCSI": return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.PVSCSI;
            case "RAID": return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.RAID;
            case "SAS":
            case "SPI":
            case "SCSI":
            case "ISCSI": return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;
            case "ATA":
            case "IDE": return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;
            case "SATA":
            case "AHCI": return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;
        	}
        
        return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
    }

    /**
     * parseVolumeInfo uses this to produce the readable type name; codes not listed here, such as
     * 6, yield "Unknown".
     */
    public static String getDriverTypeName (int typeId) {
        switch (typeId) {
            case 0:
                return "No root directory";
            case 1:
                return "Removable drive";
            case 2:
                return "Local hard disk";
            case 3:
                return "Network disk";
            case 4:
                return "Compact disk";
            case 5:
                return "RAM disk";
            case 9:
                return "LVM";
            default:
                return "Unknown";
        }
    }

    public static FileLevelResponseDto parseFileLevelInfoResponse(CollectFileLevelInfoResponse response,
                                                                  CollectFileLevelInfoRequest request) {
        FileLevelResponseDto dto = new FileLevelResponseDto();
        String scriptOutput = response.getRawDataResult();
        String path = request.getTargetFolder();
        switch (request.getCommand()) {
            // Rejects empty output and output that starts with an "ls:" error before any parsing.
            case LIST_FOLDER:
                if (scriptOutput == null || scriptOutput.isEmpty()) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                    break;
                } else {
                    if (scriptOutput.startsWith("ls:")) {
                        dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.exception")).setExist(false);
                        break;
                    }
                }
                String[] lines = scriptOutput.split("\\r?\\n");
                List<FileLevelItemDto> folders = new ArrayList<FileLevelItemDto>();
                // Starts at index 1, so the first output line is never read as an item.
                for (int i = 1; i < lines.length; i++) {
                    String line = lines[i].replaceAll("(\\r|\\n)", "");
                    FileLevelItemDto folder = new FileLevelItemDto();
                    // Each later line is expected as "<epoch seconds> <absolute path>"; lines
                    // whose first token is not all digits are skipped. A line with no space throws
                    // StringIndexOutOfBoundsException.
                    String time = line.substring(0, line.indexOf(" "));
                    if (time.matches("[0-9]+")) {
                        String absolutePath = line.substring(line.indexOf(" ") + 1);
                        // Removes the requested folder plus a slash, or only "/" at the root. For
                        // example, folder "/home" and line "1700000000 /home/docs" give the name
                        // "docs".
                        String name = absolutePath.replace(path + (path.equals("/") ? "" : "/"), "");
                        folder.setFolderName(name);
                        // Seconds are turned into milliseconds for DateTime, which uses the
                        // default time zone.
                        DateTime dateTime = new DateTime(Long.parseLong(time) * 1000);
                        folder.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()));
                        folder.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));
                        folders.add(folder);
                    }
                }
                // Exist is true even when no lines qualify and the item list is empty.
                dto.setItems(folders).setExist(true);
                break;
            case CHECK_FOLDER:
                if (scriptOutput == null || scriptOutput.isEmpty()) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                } else {
                    // Output starting with a "df:" error means the path was not found; any other
                    // non-empty output counts as existing.
                    if (scriptOutput.startsWith("df:")) {
                        dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.exception")).setExist(false);
                    } else {
                        dto.setExist(true);
                    }
                }
                break;
            case GET_MOUNTED_ON:
                // Any of these conditions gives the error with an empty mount point: empty output,
                // a response not marked as existing, a "df:" error, the logical-volume message, or
                // more than one line. Only single-line output is accepted.
                if (scriptOutput == null || scriptOutput.isEmpty() || !response.getIsExist() || scriptOutput.startsWith("df:")
                        || scriptOutput.contains("Invalid path for Logical Volume") || scriptOutput.split("\\r?\\n").length > 1) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.volume.exception")).setMountedOn("");
                } else {
                    dto.setMountedOn(scriptOutput.trim());
                }
                break;
            default:
                // For an unhandled command only the error message is set; exist and items stay
                // unset.
                dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
                break;
        }
        return dto;
    }

}
