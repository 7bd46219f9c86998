/*
 * Login reply sent to a remote tenant, carrying the result plus this side's version and
 * capabilities.
 */
package com.company.product.services.multitenancy.socket.receive.dto;

import java.util.List;

import lombok.Data;

@Data
public class LoginResponse {

	public static enum RESULT {
		OK, SUCCESS_AUTHORIZATION, SUCCESS_GET_CERTIFICATE,
		TENANT_DISABLED, TENANT_DELETED, INCOMPATIBLE,
		CONNECTION_TIMEOUT,
		OTHERS, AUTHENTICATION_FAILED
	};

	private final RESULT result;
	private String mtVersion;
	private List<String> mtCapabilities;

	/**
	 * OK and SUCCESS_AUTHORIZATION both count as success; every other result is a failure.
	 */
	public boolean isOK() {
		return RESULT.OK == result || RESULT.SUCCESS_AUTHORIZATION == result;
	}
}
