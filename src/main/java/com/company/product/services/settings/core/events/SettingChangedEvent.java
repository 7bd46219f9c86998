package com.company.product.services.settings.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import lombok.Getter;

/**
 * A setting of a tenant changed.
 */
@Getter
@EventObject(
		uuid = "9C4E1F2B6A3D4B8E9F0A1B2C3D4E5F60",
		id = "set001",
		isTransient = true,
		supportsJobs = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO}
)
public class SettingChangedEvent extends AbstractEvent {

	private final String name;
	private final String oldValue;
	private final String newValue;
	private final String tenantIdentifier;

	public SettingChangedEvent(String name, String oldValue, String newValue) {
		this.name = name;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.tenantIdentifier = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		this.setL7Title("notification.set001.title", name);
		this.setL7Description("notification.set001.text", name);
	}

	/**
	 * Whether the changed setting is the named one.
	 */
	public boolean is(String settingName) {
		return name.equals(settingName);
	}
}
