package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.ToString;

/**
 * The files and folders found at a path of a backup, with how many there are in all.
 */
@Getter
@ToString
public class FlrListResult extends Result {
	private final FlrFile[] files;
	private final int totalCount;

	public FlrListResult(FlrFile[] files, int totalCount) {
		this.files = files;
		this.totalCount = totalCount;
	}
}
