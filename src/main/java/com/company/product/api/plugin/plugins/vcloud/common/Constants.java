package com.company.product.api.plugin.plugins.vcloud.common;

import com.company.product.api.plugin.factory.PluginConstants;

public class Constants {

	public enum TYPE implements PluginConstants.PluginType {
		DATASTORE, DIRECTOR, HOST, ORG, SNAPSHOT, VAPP, VAPP_NETWORK, VAPP_STORAGE, VC, VDC, VDC_NETWORK, VDC_STORAGE_PROFILE, VIRTUAL_DISK, VIRTUAL_NIC, VM
	}
}
