package com.company.product.api.plugin.features.fss.model;

import com.company.product.api.plugin.features.fss.model.FileSystemStructureState.Volume;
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

	public enum Volume {
		TYPE
	}

	public enum OS_TYPE {
		LINUX, WINDOWS
	}
}
