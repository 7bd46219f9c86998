package com.company.product.api.plugin.plugins.hyperv.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Hyper-V plugin.
 */
public class Constants {

	/**
	 * Types of the Hyper-V objects that the plugin reports.
	 */
	public enum TYPE implements PluginConstants.PluginType {
		SNAPSHOT, VDISK, VM
	}
}
