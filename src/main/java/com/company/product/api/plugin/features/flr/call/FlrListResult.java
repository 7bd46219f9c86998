package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrListResult extends Result {
	private FlrFile[] files;
	private FlrFile[] flrFiles;
	private int value;

	public FlrListResult(FlrFile[] flrFiles, int value) {
		this.flrFiles = flrFiles;
		this.value = value;
	}
}
