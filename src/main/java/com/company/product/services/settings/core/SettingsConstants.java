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
			new SettingMetadata("system.task.pool.thread.min", "4"),
			new SettingMetadata("system.task.pool.thread.max", "8"),
			new SettingMetadata("system.task.pool.idle.seconds", "60"),
			new SettingMetadata("system.task.pool.queue.length", "100"),
			new SettingMetadata("system.active.direct.connect.listening.port", "9450"),
			new SettingMetadata("system.msp.console.listening.port", "9451"),
			new SettingMetadata("system.repository.min.free.space.percent", "5"),
			new SettingMetadata("system.repository.min.free.space.byte", "5368709120"),
			new SettingMetadata("system.repository.ec2.min.free.space.resize.percent", "10"),
			new SettingMetadata("system.repository.ec2.max.free.space.resize.percent", "20"),
			new SettingMetadata("system.ms365.discovery.thread.count", "4"),
			new SettingMetadata("system.email.ssl", "NONE"),
			new SettingMetadata("system.hyperv.discovery.host.thread.count", "2"),
			new SettingMetadata("system.hyperv.discovery.vm.thread.count", "4"),
			new SettingMetadata("system.proxmox.discovery.host.thread.count", "2"),
			new SettingMetadata("system.proxmox.discovery.vm.thread.count", "4"),
			new SettingMetadata("system.repository.refresh.timeout.seconds", "1800"),
			new SettingMetadata("system.job.run.retry.count", "0"),
			new SettingMetadata("system.job.run.retry.interval", "15"),
			new SettingMetadata("system.volatile.object.retry.count", "7"),
			new SettingMetadata("system.volatile.object.retry.interval", "60"),
			new SettingMetadata("system.volatile.object.exponential.retry.interval.factor", "2"),
			new SettingMetadata("system.events.store.days", "30"),
			new SettingMetadata("system.job.executions.store.days", "30"),
			new SettingMetadata("system.repo.maintenance.executions.store.days", "30"),
			new SettingMetadata("system.email.notifications.frequency", "15"),
			new SettingMetadata("system.email.notifications.per.hour", "3"),
			new SettingMetadata("system.email.notifications.in.current.hour", "0"),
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
