package com.company.product.api.plugin.features.fss.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileSystemStructureStateMetadata {
	private FileSystemStructureState fileSystemStructureState;
}
