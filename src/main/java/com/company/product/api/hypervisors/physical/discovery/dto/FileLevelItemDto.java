package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileLevelItemDto {
	private String folderName;
	private String modifiedDate;
	private String modifiedTime;
	private String driveId;
}
