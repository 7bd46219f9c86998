package com.company.product.api.plugin.features.realtime.replication;

public class Constants {

	public enum ERROR {
		CERTIFICATE_CHANGED, CERTIFICATE_EXPIRED, AUTHENTICATION_FAILED, CONNECTION_REFUSED, NO_RESPONSE
	}
}
