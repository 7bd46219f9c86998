package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;

import lombok.Getter;
import lombok.ToString;

/**
 * Tells the product that a volatile object it had reported is no longer in use, or that the
 * plugin does not know it.
 */
@Getter
@ToString
public class ReportObsoleteRequest {
	private final PluginType parentType;
	private final String parentIdentifier;
	private final PluginType objectType;
	private final String identifier;

	public ReportObsoleteRequest(PluginType parentType, String parentIdentifier, PluginType objectType, String identifier) {
		this.parentType = parentType;
		this.parentIdentifier = parentIdentifier;
		this.objectType = objectType;
		this.identifier = identifier;
	}
}
