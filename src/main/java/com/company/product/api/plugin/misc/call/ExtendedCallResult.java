package com.company.product.api.plugin.misc.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;

/**
 * Outcome of a plugin call: the result, whether the call may be retried, why it failed and the
 * notification raised for the failure.
 */
public interface ExtendedCallResult {

	enum RESULT {
		OK, FAILED, STOPPED
	}

	/**
	 * Why a call failed; NONE when the plugin names no particular reason.
	 */
	enum REASON {
		NONE,
		GENERIC_TRANSPORTER_ERROR,
		HYPERVISOR_CONNECTION_ERROR,
		HYPERVISOR_CONNECTION_LOST,
		HYPERVISOR_DIFFERENTIAL_ERROR,
		INCOMPLETE_BACKUP,
		INCOMPLETE_BACKUP_WITH_DEVICE_BUSY,
		INCOMPLETE_BACKUP_WITH_FULL,
		INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED,
		LAST_SAVEPOINT_CORRUPTED,
		LAST_SAVEPOINT_MISSING,
		SOURCE_DISK_MISSING,
		SOURCE_IOTHREAD_DISK_NOT_SUPPORTED,
		SOURCE_MEMBER_CONFIG_AMBIGUOUS
	}

	/**
	 * The reason of a failure and the exception behind it, either of which may be null.
	 */
	class ReasonInfo {
		private final REASON reason;
		private final Exception exception;

		public ReasonInfo(REASON reason, Exception exception) {
			this.reason = reason;
			this.exception = exception;
		}

		public REASON getReason() {
			return reason;
		}

		public Exception getException() {
			return exception;
		}
	}

	RESULT getResult();

	boolean canRetry();

	ReasonInfo getReasonInfo();

	PluginEventHolder getEvent();
}
