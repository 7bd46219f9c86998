package com.company.product.api.plugin.factory;

/**
 * Constants shared by the product and its hypervisor plugins.
 */
public class PluginConstants {

	/**
	 * Marks the object type enums of the plugins (each plugin's Constants.TYPE and {@link TYPE}).
	 */
	public interface PluginType {
	}

	/**
	 * The plugin that a factory creates.
	 */
	public enum PLUGIN_TYPE {
		UNIVERSAL, VMWARE, AWS, HYPERV, PHYSICAL, NUTANIX, OFFICE365, VCLOUD, NAS, PROXMOX, VME
	}

	/**
	 * The hypervisor that a backup object belongs to; NONE for objects of no hypervisor.
	 */
	public enum HV_TYPE {
		NONE, VMWARE, AWS, HYPERV, PHYSICAL, NUTANIX, OFFICE365, VCLOUD, NAS, PROXMOX
	}

	/**
	 * Object types that no hypervisor owns.
	 */
	public enum TYPE implements PluginType {
		PENDING_TRANSPORTER_REQUEST, UNCOMMITTED_BACKUP_OBJECT, UNCOMMITTED_SAVEPOINT, UNRELEASE_SAVEPOINT
	}

	public enum JOB_TYPE {
		BACKUP, REPLICATION, RECOVERY_BACKUP, RECOVERY_VM, FLASH_BOOT, FILE_LEVEL, BACKUP_COPY
	}

	public enum SAVEPOINT_PROTECTED_POLICY {
		KEEP_FOREVER, PROTECT_UNTIL
	}

	public enum S3_STORAGE_CLASS {
		STANDARD, STANDARD_INFREQUENT_ACCESS, ONE_ZONE_INFREQUENT_ACCESS
	}
}
