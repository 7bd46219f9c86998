package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportObsoleteRequest {
	private String identifier;
	private PluginConstants.PluginType objectType;
	private PluginConstants.PluginType parentType;
	private String parentIdentifier;
}
