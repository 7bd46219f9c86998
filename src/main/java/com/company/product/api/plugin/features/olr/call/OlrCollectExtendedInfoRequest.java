package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks an object-level session for the details of the item at a path, relative to the session's
 * root.
 */
@Getter
@Setter
@Accessors(chain = true)
public class OlrCollectExtendedInfoRequest extends Request {
	private String path;
}
