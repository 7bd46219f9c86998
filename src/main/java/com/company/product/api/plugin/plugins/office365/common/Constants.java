package com.company.product.api.plugin.plugins.office365.common;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Constants of the Microsoft 365 plugin.
 */
public class Constants {

	/**
	 * Types of the Microsoft 365 objects that the plugin names in what it reports.
	 */
	public enum TYPE implements PluginConstants.PluginType {
		DISCOVERY_ITEM, TYPE_GROUP, MAILBOX, ONE_DRIVE, SHARE_POINT, TEAM, TEAM_CHANNEL, GROUP
	}
}
