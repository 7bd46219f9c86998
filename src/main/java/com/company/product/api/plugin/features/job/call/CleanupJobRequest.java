package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.PluginConstants.JOB_TYPE;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.backup.object.model.BackupObject.SOURCE_TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CleanupJobRequest {
	private JOB_TYPE pluginJobType;
	private SOURCE_TYPE sourceType;
	private byte[] customState;
	private HostInfo hostInfo;

	public CleanupJobRequest(JOB_TYPE pluginJobType, SOURCE_TYPE sourceType, byte[] customState, HostInfo hostInfo) {
		this.pluginJobType = pluginJobType;
		this.sourceType = sourceType;
		this.customState = customState;
		this.hostInfo = hostInfo;
	}
}
