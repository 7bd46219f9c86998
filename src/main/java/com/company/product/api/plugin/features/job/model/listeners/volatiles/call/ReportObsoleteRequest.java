package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReportObsoleteRequest {
	private String identifier;
	private PluginConstants.PluginType objectType;
	private Object parentType;
	private String parentIdentifier;
}
