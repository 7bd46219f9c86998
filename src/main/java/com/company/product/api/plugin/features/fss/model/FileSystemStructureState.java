package com.company.product.api.plugin.features.fss.model;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileSystemStructureState {
	private List<Volume> volumes;
	private boolean windows;
	private OS_TYPE osType;

	/**
	 * A volume of the backed up machine, as the file system structure package describes it.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Volume {

		public enum TYPE {
			PHYSICAL, LOGICAL, UNKNOWN
		}

		private String diskId;
		private String driveLetter;
		private String name;
		private Long size;
		private String status;
		private TYPE type;
		private String layout;
		private String typeName;
		private String path;
		private String uuid;
		private String partitionUuid;
		private String fileSystem;
		private String fileSystemVersion;
		private String diskIdentifier;
		private boolean boot;
		private String mountPoint;
		private List<String> physicalVolumes = new ArrayList<>();

		public Volume addPhysicalVolume(String physicalVolume) {
			physicalVolumes.add(physicalVolume);
			return this;
		}
	}

	public enum OS_TYPE {
		LINUX, WINDOWS
	}
}
