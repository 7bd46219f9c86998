package com.company.product.api.plugin.features.ransomware.model;

public class RansomwareScanConstants {

	public enum SCAN_RESULT_TYPE {
		INFECTED
	}
}
