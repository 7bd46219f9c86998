package com.company.product.api.plugin.features.transporter;

public class TransporterConstants {

	public enum LOGGING_LEVEL {
		AUTO
	}

	public enum TRANSPORTER_CONNECTION_ERROR {
		CERTIFICATE_CHANGED, CERTIFICATE_NOT_YET_VALID, CONNECTION_REFUSED, HOST_NO_ROUTE, NEWER_VERSION, OUT_OF_DATE
	}
}
