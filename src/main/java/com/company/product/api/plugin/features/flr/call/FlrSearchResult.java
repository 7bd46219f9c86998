package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.ToString;

/**
 * The files and folders that a search of a backup found; a search that hit its limit found only
 * part of them.
 */
@Getter
@ToString
public class FlrSearchResult extends Result {
	private final boolean limitReached;
	private final FlrFsObject[] objects;

	public FlrSearchResult(boolean limitReached, FlrFsObject[] objects) {
		this.limitReached = limitReached;
		this.objects = objects;
	}
}
