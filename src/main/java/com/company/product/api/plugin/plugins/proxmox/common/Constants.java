package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		DIRTY_BITMAP, HOST, OVERLAY_FILE, SNAPSHOT, VDISK, VM, VM_STATE_FROZEN, VM_STATE_LOCKED, VM_STATE_POWERED_ON
	}
}
