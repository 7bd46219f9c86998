package com.company.product.api.plugin.plugins.vme.common;

public class Constants {

	public enum TYPE {
		BACKUP_SESSION, CHECKPOINT, HOST, VDISK, VM, VM_STATE_POWERED_ON
	}
}
