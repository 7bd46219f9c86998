package com.company.product.api.plugin.features.transporter.call;

import java.util.ArrayList;
import java.util.List;

import com.company.product.api.plugin.plugins.physical.common.Constants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a transporter found out about the machine it runs on: its operating system, firmware,
 * memory, processors, disks, volumes, network adapters and video adapters. A host that could not
 * be read is not available and carries the error message.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectHostInfoResponse {

	public enum OS_TYPE {
		WINDOWS, LINUX, AIX
	}

	public enum BIOS_TYPE {
		BIOS, UEFI
	}

	/**
	 * Why the transporter could not read the host.
	 */
	public enum TRANSPORTER_ERROR {
		HOST_UNREACHABLE, CONNECTION_REFUSED, RESPONSE_ABSENT, OTHER
	}

	/**
	 * True unless the host could not be read.
	 */
	private boolean available = true;
	private String errorMessage;
	private TRANSPORTER_ERROR transporterError;
	private OS_TYPE osType;
	private String osName;
	private String osVersion;
	private String osDisplayVersion;
	private String hostName;
	private BIOS_TYPE biosType;
	private String biosId;
	private Constants.ARCH cpuArchitecture;
	/** Memory size in MB. */
	private long memorySize;
	private String memoryType;
	private List<Cpu> cpus = new ArrayList<>();
	private List<Disk> disks = new ArrayList<>();
	private List<Volume> volumes = new ArrayList<>();
	private List<Nic> nics = new ArrayList<>();
	private List<VideoAdapter> videoAdapters = new ArrayList<>();

	public CollectHostInfoResponse() {
	}

	/**
	 * The host in the form of the Windows host info collector's output, which
	 * WindowsPlatformHelper.parseHostInfoResponse reads: a KEY=value line each, the fields of a
	 * processor, memory, disk or adapter separated by " @@@ ". BIOS_TYPE is always written; an
	 * unknown one is left empty.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		line(out, "OS_NAME", osName);
		line(out, "OS_VERSION", osVersion);
		line(out, "HOST_NAME", hostName);
		line(out, "BIOS_ID", biosId);
		line(out, "BIOS_TYPE", biosType == null ? "" : biosType.name());
		line(out, "MEMORY", "SIZE=" + memorySize * 1048576);
		cpus.forEach(cpu -> line(out, "CPU", "MODEL=" + cpu.getName() + " @@@ CORES=" + cpu.getCoreCount()));
		disks.forEach(disk -> line(out, "DISK", "NAME=" + disk.getName() + " @@@ SIZE=" + disk.getSize() + " @@@ PARTITION_TYPE="
				+ (disk.getBootRecordType() == null ? "" : disk.getBootRecordType())));
		nics.forEach(nic -> line(out, "NIC", "NAME=" + nic.getName() + " @@@ MAC=" + nic.getMac() + " @@@ IP=" + nic.getIp()));
		return out.toString();
	}

	private static void line(StringBuilder out, String key, String value) {
		if (value != null) {
			out.append(key).append('=').append(value).append('\n');
		}
	}

	/**
	 * A host that could not be read.
	 */
	public CollectHostInfoResponse(String errorMessage) {
		this.available = false;
		this.errorMessage = errorMessage;
	}

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Cpu {
		private String uuid;
		private String name;
		private String model;
		private String deviceId;
		private String processorId;
		private String architecture;
		private int coreCount;
	}

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Disk {

		public enum TYPE {
			BASIC, DYNAMIC, UNKNOWN
		}

		public enum CONTROLLER_TYPE {
			IDE, SATA, SCSI, PVSCSI, NVME, RAID, USB, UNKNOWN
		}

		private String id;
		private String uuid;
		private String name;
		private String status;
		/** Size in bytes. */
		private long size;
		private Integer sectorSize;
		private TYPE type;
		private CONTROLLER_TYPE controllerType;
		/** MBR or GPT. */
		private String bootRecordType;
		private boolean nakivoManaged;
		private boolean csv;
		private boolean cluster;
		private List<Volume> volumes;
	}

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Volume {

		public enum TYPE {
			PHYSICAL, LOGICAL, UNKNOWN
		}

		private String uuid;
		private String name;
		private String path;
		private String driveLetter;
		private String diskId;
		private String diskIdentifier;
		private String fileSystem;
		private String fileSystemVersion;
		private String status;
		private String layout;
		private String vgName;
		private TYPE type;
		private String typeName;
		/** Size in bytes. */
		private long size;
		private boolean boot;
		private boolean hasLvmVolume;
		/** For a logical volume: the names of the physical volumes it spans. */
		private List<String> physicalVolumes = new ArrayList<>();

		public Volume addPhysicalVolume(String physicalVolume) {
			physicalVolumes.add(physicalVolume);
			return this;
		}
	}

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Nic {
		private String uuid;
		private String name;
		private String mac;
		private String ip;
	}

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class VideoAdapter {
		private String vendor;
		private String model;
		private String deviceId;
		/** Memory size in megabytes. */
		private long memorySize;
	}
}
