package com.company.product.services.settings.core;

import com.company.product.services.backup.repository.S3RepositorySettingRules;
import com.company.product.services.settings.core.model.SettingMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings the product knows, with their defaults: the system settings, the expert settings, and the settings of each user.
 */
public final class SettingsConstants {

	private SettingsConstants() {
	}

	/**
	 * The frequency, in seconds, that stops a periodic task.
	 */
	public static final Integer STOP = -1;

	public static final List<SettingMetadata> defaultSettings = List.of(
			new SettingMetadata("system.clock.format", "HOUR_12"),
			new SettingMetadata("system.short.date.format", "DATESHORT3"),
			new SettingMetadata("system.long.date.format", "DATELONG3"),
			new SettingMetadata("system.first.day.of.week", "SUNDAY"),
			new SettingMetadata("system.decimal.symbol", "DOT"),
			new SettingMetadata("system.default.timezone", "UTC"),
			new SettingMetadata("system.debug.mode", "false"),
			new SettingMetadata("system.hypervisor.discovery.frequency", "3600"),
			new SettingMetadata("system.transporter.onboard.master.password", null, true, null),
			new SettingMetadata("system.repository.default.password", null, true, null),
			new SettingMetadata("system.events.snmp.password", null, true, null),
			new SettingMetadata("system.events.snmp.encryption.password", null, true, null),
			new SettingMetadata("system.events.snmp.community.string", null, true, null));

	public static final List<SettingMetadata> defaultExpertSettings = expertSettings();

	public static final List<SettingMetadata> defaultUserSettings = List.of();

	private static List<SettingMetadata> expertSettings() {
		List<SettingMetadata> settings = new ArrayList<>();
		for (S3RepositorySettingRules.S3Setting setting : S3RepositorySettingRules.S3Setting.values()) {
			settings.add(new SettingMetadata(setting.getKey(), null, false, setting.getRule()));
		}
		return List.copyOf(settings);
	}
}
