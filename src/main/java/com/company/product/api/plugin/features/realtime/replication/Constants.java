package com.company.product.api.plugin.features.realtime.replication;

public class Constants {

	public enum ERROR {
		CERTIFICATE_CHANGED, CERTIFICATE_EXPIRED
	}
}
