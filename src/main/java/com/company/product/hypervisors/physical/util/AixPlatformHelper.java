/*
 * Implements the AIX side of the platform-helper contract and parses AIX script output.
 * Recognition is a case-insensitive "aix" substring test on the OS name, supported versions run
 * from 7.1 to 7.3, and every machine maps to one fixed group. The static parsers turn raw script
 * output into DTOs. parseFileLevelInfoResponse interprets the output according to the request's
 * command. parseHostInfoResponse reads KEY=VALUE lines, hands most field parsing to
 * LinuxPlatformHelper, then links collected physical volumes to volumes by device path before
 * normalizing the memory size.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;

public class AixPlatformHelper implements PlatformHelper {

	private static final String AIX_NAME = "aix";

	private static final String AIX_MAX_VERSION_SUPPORTED = "7.3";

	private static final String AIX_MIN_VERSION_SUPPORTED = "7.1";

	/**
	 * Built once, so every getMachineGroup call returns this same instance.
	 */
	private static final PhysicalMachineGroup AIX_GROUP = new PhysicalMachineGroup().setId(PhysicalConstants.AIX_GROUP);

	@Override
	public boolean isSupportedOs(String osName){
		return isAixPlatform(osName);
	}

	@Override
	public boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion){
	   // A null version yields false, so an unknown version is never rejected as too new;
	   // otherwise the outcome is VersionComparator's comparison against "7.3" with the argument
	   // 2.
	   return osVersion != null && VersionComparator.compare(osVersion, AIX_MAX_VERSION_SUPPORTED, 2) > 0;
	}

	@Override
	public boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion){
	   // Same null rule as the upper bound: an unknown version is never reported as too old.
	   return osVersion != null && VersionComparator.compare(osVersion, AIX_MIN_VERSION_SUPPORTED, 2) < 0;
	}

	@Override
	public PhysicalMachineGroup getMachineGroup() {
		return AIX_GROUP;
	}

	@Override
	public String generateOsTypeName() {
		return Lang.get("name.physical.di.aix.type.name");
	}

	public static String getMachineGroupName() {
		return Lang.get("services.mt.inventory.physical.root.node.group.aix");
	}

	public static boolean isAixPlatform(String osName){
		// Lower-casing with Locale.ROOT keeps the match independent of the default locale, and the
		// substring test accepts any name containing "aix", such as "IBM AIX".
		return osName != null && osName.toLowerCase(Locale.ROOT).contains(AIX_NAME);
	}

	/**
	 * The request must carry a command, and for listings a non-null target folder. The raw output
	 * may be null, and each command branch handles that case itself.
	 */
	public static FileLevelResponseDto parseFileLevelInfoResponse(CollectFileLevelInfoResponse response, CollectFileLevelInfoRequest request) {
		FileLevelResponseDto dto = new FileLevelResponseDto();
		String scriptOutput = response.getRawDataResult();
		String path = request.getTargetFolder();
		switch (request.getCommand()) {
			case LIST_FOLDER: {
				if(scriptOutput == null){
					dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
					break;
				}
				// Splits on LF or CRLF; the replaceAll below then removes any CR or LF still left
				// inside a line.
				String[] lines = scriptOutput.split("\\r?\\n");
				List<FileLevelItemDto> folders = new ArrayList<>();
				for (String s : lines) {
					String line = s.replaceAll("([\\r\\n])", "");
					if (!line.isEmpty()) { // empty folder
						// Each listing line is expected as "<epoch seconds> <percent-encoded
						// absolute path>". Because the separator must be at an index above zero, a
						// line starting with a space is skipped.
						int separator = line.indexOf(" ");
						if (separator > 0) {
							String time = line.substring(0, separator);
							// Only an all-digit first token is accepted; Long.parseLong still
							// throws for a digit string beyond the long range.
							if (time.matches("[0-9]+")) {// it can be empty for not supported platform
								FileLevelItemDto folder = new FileLevelItemDto();
								String absolutePath = decodePercentEncoded(line.substring(separator + 1));
								// Strips the target folder and its slash, e.g. path "/home" and
								// "/home/a%20b" give "a b". For the root path, only "/" is
								// removed.
								String name = absolutePath.replace(path + (path.equals("/") ? "" : "/"), "");
								// Joda DateTime takes milliseconds, so the seconds are multiplied
								// by 1000.
								DateTime dateTime = new DateTime(Long.parseLong(time) * 1000);

								folder.setFolderName(name)
										.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()))
										.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));
								folders.add(folder);
							}
						}
					}
				}
				// exist is true even when no line produced an item, which is how an empty folder
				// is reported.
				dto.setItems(folders).setExist(true);
				break;
			}
			case CHECK_FOLDER:{
				if(scriptOutput != null && !scriptOutput.isEmpty()){
					// Only output that trims to exactly "EXISTS" counts as found; any other text
					// is reported as a wrong path.
					if(scriptOutput.trim().equals("EXISTS")){
						dto.setExist(true);
					}else{
						dto.setErrorMessage(Lang.get("physical.filelevel.aix.wrong.path.exception")).setExist(false);
					}

				}else{
					dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
				}
				break;
			}
			case GET_MOUNTED_ON:{
				// Output starting with "df:" is treated as a df error message rather than a mount
				// point. The failure branch sets mountedOn to an empty string, not null.
				if(scriptOutput != null && !scriptOutput.isEmpty() && !scriptOutput.startsWith("df:")){
					dto.setMountedOn(scriptOutput.trim());
				}else{
					dto.setErrorMessage(Lang.get("physical.filelevel.aix.wrong.path.volume.exception")).setMountedOn("");
				}
				break;
			}
			default:{
				// An unknown command only sets the error message; exist and items stay at the
				// DTO's defaults.
				dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
			}
		}
		return dto;
	}

	/**
	 * Turns each valid %XX escape into one char with that value, e.g. "a%2Fb" becomes "a/b". A '%'
	 * not followed by two hex digits is copied literally. Each escape yields a single char, so a
	 * multi-byte sequence decodes to one char per byte.
	 */
	private static String decodePercentEncoded(String value) {
		StringBuilder decoded = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The i + 2 bound ensures both hex digits exist before they are read, so a trailing
			// "%4" is kept as is.
			if (c == '%' && i + 2 < value.length()) {
				int high = Character.digit(value.charAt(i + 1), 16);
				int low = Character.digit(value.charAt(i + 2), 16);
				if (high >= 0 && low >= 0) {
					decoded.append((char) ((high << 4) | low));
					i += 2;
					continue;
				}
			}
			decoded.append(c);
		}
		return decoded.toString();
	}

	/**
	 * Null or empty output gives a response built only from an error message. Otherwise each line
	 * is cleaned of sudo prompt text and, if it is a valid key/value pair, routed by key. Unknown
	 * keys and LVM lines are ignored.
	 */
	public static CollectHostInfoResponse parseHostInfoResponse(String scriptOutput) {
		if (StringUtils.isEmpty(scriptOutput)) {
			return new CollectHostInfoResponse(Lang.get("physical.collect.host.script.empty"));
		}
		CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
				.setOsType(CollectHostInfoResponse.OS_TYPE.AIX);
		String[] lines = scriptOutput.split("\\r?\\n");
		List<CollectHostInfoResponse.Volume> pvs = new ArrayList<>();
		for (String line : lines) {
			line = LinuxPlatformHelper.trimSudoPasswordText(line);
			if (LinuxPlatformHelper.isValidKeyValue(line)) {
				String key = LinuxPlatformHelper.extractKey(line);
				String value = LinuxPlatformHelper.extractValue(line);
				switch (key) {
					case "OS_NAME": {
						if(value.startsWith("\"")){
							value = value.substring(1, value.length()-1);
						}
						hostInfoResponse.setOsName(value);
						break;
					}
					case "OS_VERSION": {
						if(value.startsWith("\"")){
							value = value.substring(1, value.length()-1);
						}
						hostInfoResponse.setOsVersion(parseVersion(value));
						break;
					}
					case "HOST_NAME": {
						hostInfoResponse.setHostName(value);
						break;
					}
					case "BIOS_TYPE": {
						hostInfoResponse.setBiosType(LinuxPlatformHelper.getBiosType(value));
						break;
					}
					case "BIOS_ID": {
						hostInfoResponse.setBiosId(value);
						break;
					}
					case "CPU": {
						hostInfoResponse.getCpus().add(LinuxPlatformHelper.parseCpuInfo(value));
						break;
					}
					case "MEMORY": {
						long memory = NumberUtils.toLong(value, 0L);
						// MEMORY lines are summed, so several lines add up; an unparsable value
						// adds 0.
						hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() + memory);
						break;
					}
					case "MEMORY_TYPE": {
						hostInfoResponse.setMemoryType(value);
						break;
					}
					case "DISK": {
						CollectHostInfoResponse.Disk disk = LinuxPlatformHelper.parseDisk(value);
						if (disk != null && !CollectHostInfoResponse.Disk.TYPE.UNKNOWN.equals(disk.getType())) {
							hostInfoResponse.getDisks().add(disk);
						}
						break;
					}
					case "VOLUME": {
						CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
						// Volumes are dropped when parseVolumeInfo returns null, when their type
						// is UNKNOWN, or when they are /dev/loop devices.
						if (volume != null && !CollectHostInfoResponse.Volume.TYPE.UNKNOWN.equals(volume.getType())
								&& !volume.getName().startsWith("/dev/loop")) {
							hostInfoResponse.getVolumes().add(volume);
						}
						break;
					}
					case "PV":{
						CollectHostInfoResponse.Volume pv = LinuxPlatformHelper.parsePhysicalVolume(value);
						// Physical volumes are not added to the response; they are kept only for
						// the linking pass after the loop.
						pvs.add(pv);
						break;
					}
					case "NIC": {
						CollectHostInfoResponse.Nic nic = LinuxPlatformHelper.parseNicInfo(value);
						// A NIC without a MAC address is discarded.
						if (nic.getMac() != null && !nic.getMac().isEmpty()) {
							hostInfoResponse.getNics().add(nic);
						}
						break;
					}
					case "VIDEO_ADAPTER": {
						CollectHostInfoResponse.VideoAdapter videoAdapter = LinuxPlatformHelper.parseVideoAdapter(value);
						hostInfoResponse.getVideoAdapters().add(videoAdapter);
						break;
					}
					case "CPU_ARCHITECTURE": {
						hostInfoResponse.setCpuArchitecture(LinuxPlatformHelper.getCpuArchitecture(value));
						break;
					}
					case "LVM":{
						break;
					}
				}
			}
		}
		// This pass runs after every line is read, so PV and VOLUME lines may come in any order.
		// Each volume takes the VG name of the first matching PV that has one. A LOGICAL volume
		// with no physical volumes yet gets the names of all matching PVs, without duplicates.
		for(CollectHostInfoResponse.Volume volume: hostInfoResponse.getVolumes()) {
			pvs.stream().filter(pv -> isSameDevicePath(pv.getPath(), volume.getPath())
							&& StringUtils.isNotEmpty(pv.getVgName()))
					.findFirst()
					.ifPresent(pv -> volume.setVgName(pv.getVgName()));
			if(volume.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL) && volume.getPhysicalVolumes().isEmpty()){
				for(CollectHostInfoResponse.Volume pv: pvs){
					if(isSameDevicePath(pv.getPath(), volume.getPath()) && !volume.getPhysicalVolumes().contains(pv.getName())){
						volume.addPhysicalVolume(pv.getName());
					}
				}
			}
		}
		// Runs after all MEMORY lines have been summed.
		LinuxPlatformHelper.normalizeMemorySize(hostInfoResponse);
		return hostInfoResponse;
	}

	private static String parseVersion(String value) {
		String[] result = value.split("\\.");
		if (result.length>1){
			// Only the first two dot-separated parts are kept, joined by the DOT decimal-symbol
			// constant; a value with no dot is returned unchanged.
			return result[0] + CommonConstants.DECIMAL_SYMBOL.DOT.getValue() + result[1];
		}
		return value;
	}

	/**
	 * Sub-fields are applied in the order they arrive, so later fields can overwrite earlier ones.
	 * A DRIVER_TYPE after PARTITION_TYPE LVM replaces LOGICAL, and BOOT_VOLUME_NUMBER only matches
	 * if DISK_ID came before it. Returns null for an empty DISK_ID or an extended partition.
	 */
	private static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
		CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();
		String[] subInfoArray = LinuxPlatformHelper.extractSubInfo(data);
		for (String subInfo : subInfoArray) {
			String key = LinuxPlatformHelper.extractKey(subInfo);
			String value = LinuxPlatformHelper.extractValue(subInfo);
			switch (key) {
				case "VOLUME_ID": {
					volume.setPath(value);
					break;
				}
				case "NAME": {
					volume.setName(value);
					break;
				}
				case "SIZE": {
					volume.setSize(NumberUtils.toLong(value, 0L));
					break;
				}
				case "DRIVER_TYPE": {
					if (!value.isEmpty()) {
						// A non-empty value that is not an integer makes Integer.parseInt throw.
						int driverType = Integer.parseInt(value);
						volume.setTypeName(LinuxPlatformHelper.getDriverTypeName(driverType));
						volume.setType(LinuxPlatformHelper.getVolumeType(driverType));
					}else{
						volume.setType(CollectHostInfoResponse.Volume.TYPE.UNKNOWN);
					}
					break;
				}
				case "DISK_ID": {
					if (value.isEmpty()) {
						return null;
					}
					// Slashes become underscores, e.g. "/dev/hdisk0" becomes "_dev_hdisk0". The
					// boot check below builds the same form from "/dev/" plus its value.
					volume.setDiskId(value.replaceAll("/", "_"));
					break;
				}
				case "UUID": {
					volume.setUuid(value);
					break;
				}
				case "DISK_IDENTIFIER": {
					// Only a lower-case "0x" prefix is removed.
					if(value.startsWith("0x")){
						value = value.substring(2);
					}
					volume.setDiskIdentifier(value);
					break;
				}
				case "BOOT_VOLUME_NUMBER": {
					volume.setBoot(!value.isEmpty() && volume.getDiskId()!=null && volume.getDiskId().equals(("/dev/"+value).replaceAll("/", "_")));
					break;
				}
				case "PARTITION_TYPE":{
					if("0x0f".equalsIgnoreCase(value) || "0x5".equalsIgnoreCase(value)){
						return null; //skip extended partition
					}
					if("LVM".equalsIgnoreCase(value)){
						volume.setType(CollectHostInfoResponse.Volume.TYPE.LOGICAL);
					}
					break;
				}
				case "VFS":{
					volume.setFileSystem(value);
					break;
				}
				case "PARTITION_UUID":{}
			}
		}
		return volume;
	}

	/**
	 * Treats a bare device name and a full path as the same device, e.g. "/dev/hdisk0" matches
	 * "hdisk0". A null or empty side never matches.
	 */
	private static boolean isSameDevicePath(String pvPath, String volumePath) {
		if (StringUtils.isEmpty(pvPath) || StringUtils.isEmpty(volumePath)) {
			return false;
		}
		return pvPath.equals(volumePath)
				|| pvPath.endsWith("/" + volumePath)
				|| volumePath.endsWith("/" + pvPath);
	}

}
