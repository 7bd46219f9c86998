package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vmware.common.Constants.TYPE;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportRemovalRequest {
	private String identifier;
	private PluginConstants.PluginType objectType;
	private Object parentType;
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
