package com.company.product.api.plugin.features.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemoveVolatileObjectRequest {
	private Object objectType;
	private String objectIdentifier;
	private Long failureCount;
	private PluginEventListener pluginEventListener;
}
