package com.company.product.api.plugin.features.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.misc.EndpointInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoveVolatileObjectRequest {
	private String objectType;
	private String objectIdentifier;
	private Long failureCount;
	private PluginEventListener pluginEventListener;
	private EndpointInfo endpointInfo;
}
