package com.company.product.api.plugin.features.flr;

public class FlrConstants {

	public enum APP_TYPE {
		EXCHANGE, MS_AD, MS_SQL, NONE
	}

	public enum OVERWRITE_BEHAVIOUR {
		NONE
	}
}
