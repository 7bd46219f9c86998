package com.company.product.api.plugin.plugins.vmware.common;

public class Constants {

	public enum TYPE {
		ESX, SNAPSHOT, VDISK, VM
	}
}
