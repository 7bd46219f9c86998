package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		ESX, SNAPSHOT, VDISK, VM
	}
}
