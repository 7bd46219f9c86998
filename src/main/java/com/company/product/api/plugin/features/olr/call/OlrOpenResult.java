package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OlrOpenResult extends Result {

	/**
	 * Why an application database could not be opened.
	 */
	public enum ERROR {
		INCORRECT_VERSION, INCORRECT_FORMAT, STOPPED, OTHER
	}

	private ERROR error;
	private RestorableItem[] items;
}
