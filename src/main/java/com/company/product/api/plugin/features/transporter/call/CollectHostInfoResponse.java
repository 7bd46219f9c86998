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

	private boolean available;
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
	/** Memory size in bytes. */
	private long memorySize;
	private String memoryType;
	private List<Cpu> cpus;
	private List<Disk> disks;
	private List<Volume> volumes;
	private List<Nic> nics;
	private List<VideoAdapter> videoAdapters;

	public CollectHostInfoResponse() {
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
