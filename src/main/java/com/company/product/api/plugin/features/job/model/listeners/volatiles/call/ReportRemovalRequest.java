package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;

import lombok.Getter;
import lombok.ToString;

/**
 * Tells the product that a job removed a volatile object it had reported.
 */
@Getter
@ToString
public class ReportRemovalRequest {
	private final PluginType parentType;
	private final String parentIdentifier;
	private final PluginType objectType;
	private final String identifier;

	public ReportRemovalRequest(PluginType parentType, String parentIdentifier, PluginType objectType, String identifier) {
		this.parentType = parentType;
		this.parentIdentifier = parentIdentifier;
		this.objectType = objectType;
		this.identifier = identifier;
	}
}
