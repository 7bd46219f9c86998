package com.company.product.api.plugin.features.fss.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileSystemStructureStateMetadata {
	private FileSystemStructureState fileSystemStructureState;
}
