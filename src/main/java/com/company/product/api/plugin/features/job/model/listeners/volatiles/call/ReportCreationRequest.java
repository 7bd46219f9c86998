package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Tells the product that a job created a volatile object (a temporary snapshot, an attached disk,
 * ...) inside a parent object, so that the product can remove it if the job does not. An object
 * may be linked to another volatile object that it depends on.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ReportCreationRequest {
	private final PluginType parentType;
	private final String parentIdentifier;
	private final PluginType objectType;
	private final String identifier;
	/** The side of the job (source, target, transporter) that owns the object. */
	private final RoleHint roleHint;
	private PluginType linkedParentType;
	private String linkedParentIdentifier;
	private PluginType linkedObjectType;
	private String linkedIdentifier;
	/** Plugin-specific details the product needs to remove the object. */
	private Object customInfo;

	public ReportCreationRequest(PluginType parentType, String parentIdentifier, PluginType objectType, String identifier,
			RoleHint roleHint) {
		this.parentType = parentType;
		this.parentIdentifier = parentIdentifier;
		this.objectType = objectType;
		this.identifier = identifier;
		this.roleHint = roleHint;
	}

	/**
	 * Links the object to the volatile object it was made from, so that both are removed together.
	 */
	public ReportCreationRequest linkTo(PluginType linkedParentType, String linkedParentIdentifier, PluginType linkedObjectType,
			String linkedIdentifier) {
		this.linkedParentType = linkedParentType;
		this.linkedParentIdentifier = linkedParentIdentifier;
		this.linkedObjectType = linkedObjectType;
		this.linkedIdentifier = linkedIdentifier;
		return this;
	}
}
