package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Base for the alarms about a failed pre- or post-job action. The failure details travel both as
 * the object kept here and as its serialized form in customInfo, which is what a stored event is
 * rendered from.
 */
public abstract class AbstractJobActionFailureEvent extends AbstractJobEvent implements CustomInfoAware {

	/**
	 * The failure details: the reason (error code) and the error output of the action.
	 */
	public static class Custom {
		private String reason;
		private String systemErr;

		public Custom(String reason, String systemErr) {
			this.reason = reason;
			this.systemErr = systemErr;
		}

		public String getReason() {
			return reason;
		}

		public String getSystemErr() {
			return systemErr;
		}
	}

	protected Custom customInfoHolder;

	private byte[] customInfo;

	public Custom getCustomInfoHolder() {
		return customInfoHolder;
	}

	@Override
	public byte[] getCustomInfo() {
		return customInfo;
	}

	@Override
	public void setCustomInfo(final byte[] customInfo) {
		this.customInfo = customInfo;
	}
}
