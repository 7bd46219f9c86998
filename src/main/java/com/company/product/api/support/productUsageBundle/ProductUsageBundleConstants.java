package com.company.product.api.support.productUsageBundle;

public class ProductUsageBundleConstants {

	public enum TRANSFER_TYPE {
		BROWSER, SERVER
	}
}
