package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrSearchResult extends Result {
	private boolean flag;
	private FlrFsObject[] folders;

	public FlrSearchResult(boolean flag, FlrFsObject[] folders) {
		this.flag = flag;
		this.folders = folders;
	}
}
