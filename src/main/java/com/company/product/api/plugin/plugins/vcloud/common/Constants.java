package com.company.product.api.plugin.plugins.vcloud.common;

public class Constants {

	public enum TYPE {
		DATASTORE, DIRECTOR, HOST, ORG, SNAPSHOT, VAPP, VAPP_NETWORK, VAPP_STORAGE, VC, VDC, VDC_NETWORK, VDC_STORAGE_PROFILE, VIRTUAL_DISK, VIRTUAL_NIC, VM
	}
}
