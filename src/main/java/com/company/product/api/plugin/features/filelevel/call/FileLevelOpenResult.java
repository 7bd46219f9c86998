package com.company.product.api.plugin.features.filelevel.call;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FileLevelOpenResult extends FlrOpenResult {
	private FlrFolder[] folders;

	public FileLevelOpenResult(FlrFolder[] folders) {
		this.folders = folders;
	}
}
