package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom.ReleaseBackupVolatileObjectCustomInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine.TYPE;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportCreationRequest {
	private String identifier;
	private PluginConstants.PluginType objectType;
	private RoleHint roleHint;
	private PluginConstants.PluginType parentType;
	private String parentIdentifier;
	private String linkedParentIdentifier;
	private PluginType linkedParentType;
	private String linkedIdentifier;
	private PluginType linkedObjectType;
	private ReleaseBackupVolatileObjectCustomInfo customInfo;
	private TYPE tYPE;
	private String value;
	private TYPE tYPE2;
	private String value3;

	public ReportCreationRequest(TYPE tYPE, String value, TYPE tYPE2, String value3, RoleHint roleHint) {
		this.tYPE = tYPE;
		this.value = value;
		this.tYPE2 = tYPE2;
		this.value3 = value3;
		this.roleHint = roleHint;
	}
}
