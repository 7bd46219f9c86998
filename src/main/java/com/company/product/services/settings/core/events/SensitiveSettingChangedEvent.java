package com.company.product.services.settings.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import lombok.Getter;

/**
 * A setting that holds a credential changed. Kept apart from {@link SettingChangedEvent} so that the value reaches only the listeners
 * that need it.
 */
@Getter
@EventObject(
		uuid = "3A7D2C9E5B1F4A6C8D0E2F4A6B8C0D1E",
		id = "set002",
		isTransient = true,
		supportsJobs = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class SensitiveSettingChangedEvent extends AbstractEvent {

	private final String name;
	private final String newValue;
	private final String tenantIdentifier;

	public SensitiveSettingChangedEvent(String name, String newValue) {
		this.name = name;
		this.newValue = newValue;
		this.tenantIdentifier = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		this.setL7Title("notification.set002.title", name);
		this.setL7Description("notification.set002.text", name);
	}
}
