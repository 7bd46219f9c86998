package com.company.product.api.plugin.features.indexing.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One volume to index: the UUID the collected packs are reported under, the drive label and
 * device id of the volume, and the folders to leave out.
 */
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingTask {
	private String uuid;
	private String driveLabel;
	private String driveLetter;
	private String driveUuid;
	private List<String> skippedFolders;
}
