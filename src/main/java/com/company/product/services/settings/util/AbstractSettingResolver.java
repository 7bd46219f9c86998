package com.company.product.services.settings.util;

import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves values from settings, keeping the values of the monitored settings of each tenant until they change. The values of a
 * tenant are dropped when it is disabled or removed, so that it reads them afresh when it comes back.
 */
public abstract class AbstractSettingResolver implements TenantLifecycleAware {

	@Autowired
	protected SettingsService settingsService;

	/**
	 * Per tenant, the values read so far; a setting without value is kept as empty.
	 */
	private final Map<String, Map<String, Optional<String>>> cache = new ConcurrentHashMap<>();

	/**
	 * The settings whose values are kept.
	 */
	protected abstract Set<String> getMonitoredSettings();

	/**
	 * The value of the setting in the current tenant; null when it has none or cannot be read.
	 */
	protected Object getSettingValue(String name) {
		if (!getMonitoredSettings().contains(name)) {
			return settingsService.getStringValue(name, null);
		}
		Map<String, Optional<String>> values = cache.computeIfAbsent(tenant(), tid -> new ConcurrentHashMap<>());
		Optional<String> value = values.get(name);
		if (value == null) {
			value = Optional.ofNullable(settingsService.getStringValue(name, null));
			values.put(name, value);
		}
		return value.orElse(null);
	}

	/**
	 * The values of all the monitored settings in the current tenant, by name; null for a setting without value.
	 */
	protected Map<String, Object> getRawSettings() {
		Map<String, Object> values = new HashMap<>();
		for (String name : getMonitoredSettings()) {
			values.put(name, getSettingValue(name));
		}
		return values;
	}

	/**
	 * Whether any of the settings has a value in the current tenant.
	 */
	protected Boolean hasNonNullValue(Set<String> names) {
		for (String name : names) {
			if (getSettingValue(name) != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		cache.remove(request.getTid());
	}

	@Override
	public void tenantRemove(TenantRemoveLifecycleRequest request) {
		cache.remove(request.getTid());
	}

	private static String tenant() {
		String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
		return tid == null ? "" : tid;
	}

	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		if (getMonitoredSettings().contains(event.getName())) {
			// A new map replaces the old one, so a value still being read before the change lands in the old map only.
			cache.computeIfPresent(event.getTenantIdentifier() == null ? "" : event.getTenantIdentifier(), (tid, values) -> {
				Map<String, Optional<String>> fresh = new ConcurrentHashMap<>(values);
				fresh.remove(event.getName());
				return fresh;
			});
		}
	}
}
