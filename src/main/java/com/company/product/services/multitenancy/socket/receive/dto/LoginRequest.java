/*
 * Credentials, tenant identifiers, client type, product version and capabilities that a remote
 * client sends to log in; the handler binds it from JSON.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LoginRequest {

	public static enum CLIENT_TYPE {
		SINGLE_TENANT_DIRECTOR, PROXY;
	}

	private String uuid;
	private String stUuid;

	private CLIENT_TYPE clientType;

	private String username;
	private String password;

	private String productVersion;
	private List<String> capabilities;
}
