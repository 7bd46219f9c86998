package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.flr.model.FlrFolder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileLevelOpenResult {
	private FlrFolder[] folders;

	public FileLevelOpenResult(FlrFolder[] folders) {
		this.folders = folders;
	}
}
