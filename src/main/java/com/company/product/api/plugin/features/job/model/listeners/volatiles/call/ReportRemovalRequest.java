package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vmware.common.Constants.TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportRemovalRequest {
	private String identifier;
	private PluginConstants.PluginType objectType;
	private PluginConstants.PluginType parentType;
	private String parentIdentifier;
	private TYPE tYPE;
	private String sourceVmMorId;
	private TYPE tYPE2;
	private String tempSpName;

	public ReportRemovalRequest(TYPE tYPE, String sourceVmMorId, TYPE tYPE2, String tempSpName) {
		this.tYPE = tYPE;
		this.sourceVmMorId = sourceVmMorId;
		this.tYPE2 = tYPE2;
		this.tempSpName = tempSpName;
	}
}
