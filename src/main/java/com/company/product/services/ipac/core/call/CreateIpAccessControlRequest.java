/*
 * Holds the address, pattern and description for a new entry; the Lombok setters return this, so
 * calls chain.
 */
package com.company.product.services.ipac.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter @Accessors(chain = true)
public class CreateIpAccessControlRequest {
	private String ipAddress;
	private String ipPattern;
	private String description;
}
