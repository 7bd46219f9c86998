package com.company.product.services.indexing.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A volume of a VM to index: the UUID of this indexing of it, its drive label (for example
 * "D:\"), drive letter and device id, and the system folders to leave out.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FileIndexingDiskVolumeInfoDto {
    private String uuid;
    private String driveLabel;
    private String driveLetter;
    private String driveUuid;
    private List<String> skippedFolders;
}
