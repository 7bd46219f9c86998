package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrSearchResult {
	private boolean flag;
	private FlrFsObject[] folders;

	public FlrSearchResult(boolean flag, FlrFsObject[] folders) {
		this.flag = flag;
		this.folders = folders;
	}
}
