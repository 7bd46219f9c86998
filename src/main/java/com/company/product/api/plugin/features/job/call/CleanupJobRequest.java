package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.PluginConstants.JOB_TYPE;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Removes what a job run that did not end cleanly left behind, from the state it saved.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "customState")
public class CleanupJobRequest {
	private final JOB_TYPE jobType;
	private final SOURCE_TYPE sourceType;
	/** The state the job saved when it last stopped. */
	private final byte[] customState;
	/** The host the job's source is on; null when the plugin finds it from the state. */
	private final HostInfo hostInfo;
	private Object jobSessionListener;

	public CleanupJobRequest(JOB_TYPE jobType, SOURCE_TYPE sourceType, byte[] customState, HostInfo hostInfo) {
		this.jobType = jobType;
		this.sourceType = sourceType;
		this.customState = customState;
		this.hostInfo = hostInfo;
	}
}
