/*
 * Adds the id of the entry to change; setId returns this subtype, so it can begin a chain of
 * setters.
 */
package com.company.product.services.ipac.core.call;

import lombok.Getter;

@Getter
public class UpdateIpAccessControlRequest extends CreateIpAccessControlRequest {
	private Long id;

	public UpdateIpAccessControlRequest setId(Long id) {
		this.id = id;
		return this;
	}
}
