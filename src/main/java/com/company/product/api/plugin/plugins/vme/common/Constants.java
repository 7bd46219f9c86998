package com.company.product.api.plugin.plugins.vme.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		BACKUP_SESSION, CHECKPOINT, HOST, VDISK, VM, VM_STATE_POWERED_ON
	}
}
