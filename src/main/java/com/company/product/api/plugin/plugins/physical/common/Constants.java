package com.company.product.api.plugin.plugins.physical.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		VOLUME, VOLUME_SNAPSHOT
	}

	public enum ARCH {
		x32, x86_64, NOT_DETECT, POWERPC, PPC64LE
	}
}
