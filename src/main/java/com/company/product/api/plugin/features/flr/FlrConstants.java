package com.company.product.api.plugin.features.flr;

public class FlrConstants {

	public enum APP_TYPE {
		
	}

	public enum OVERWRITE_BEHAVIOUR {
		NONE
	}
}
