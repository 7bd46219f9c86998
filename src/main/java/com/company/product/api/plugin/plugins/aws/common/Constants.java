package com.company.product.api.plugin.plugins.aws.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		AMI, INSTANCE, SNAPSHOT, VOLUME
	}
}
