package com.company.product.api.plugin.plugins.office365.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Microsoft 365 plugin.
 */
public class Constants {

	/**
	 * Types of the Microsoft 365 objects that the plugin reports as volatile objects. The plugin
	 * reports none yet.
	 */
	public enum TYPE implements PluginConstants.PluginType {
		
	}
}
