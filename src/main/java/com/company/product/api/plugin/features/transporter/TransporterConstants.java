package com.company.product.api.plugin.features.transporter;

public class TransporterConstants {

	public enum LOGGING_LEVEL {
		AUTO
	}

	public enum TRANSPORTER_CONNECTION_ERROR {
		
	}
}
