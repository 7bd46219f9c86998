package com.company.product.api.plugin.features.job;

public class JobConstants {

	/** Folders that one concurrent task of a file-level backup processes when the job sets none. */
	public static final int DEFAULT_CONCURRENT_FOLDERS_TO_PROCESS = 10;

	public enum TRANSPORT_MODE {
		AUTO, HOT_ADD, LAN
	}

	public enum DIFF_TRACKING_MODE {
		DOUBLE_CHECK, HYPERVISOR, NONE, PROPRIETARY
	}

	public enum DIFF_TRACKING_FALLBACK_ACTION {
		FAIL, PROPRIETARY
	}

	public enum NETWORK_ACCELERATION_MODE {
		AUTO, NONE
	}

	public enum FULL_BACKUP_MODE {
		ACTIVE, SYNTHETIC
	}

	public enum PROXMOX_API_BEHAVIOR {
		NORMAL
	}

	public enum BACKUP_ENCRYPTION {
		SOURCE_ENCRYPTION, SOURCE_RE_ENCRYPTION, TARGET_ENCRYPTION, TARGET_RE_ENCRYPTION
	}

	public enum RECOVERY_TYPE {
		PRODUCTION, SYNTHETIC
	}

	public enum ENCRYPTION_CHAIN_STATE {
		ENCRYPTION_DISABLED, NORMAL, PASSWORD_CHANGED
	}
}
