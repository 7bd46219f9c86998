package com.company.product.api.plugin.plugins.nutanix.common;

public class Constants {

	public enum TYPE {
		HOST, SNAPSHOT, VDISK, VM
	}
}
