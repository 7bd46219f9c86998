package com.company.product.services.settings.core.model;

import lombok.Getter;

/**
 * What the product knows of a setting: its name, the value it has when none is stored, whether it holds a credential (stored encrypted,
 * and cleared when all passwords are forgotten), and the rule its values must pass.
 */
@Getter
public class SettingMetadata {

	private final String name;
	private final String defaultValue;
	private final boolean clearOnForget;
	private final SettingWriteRule writeRule;

	public SettingMetadata(String name, String defaultValue) {
		this(name, defaultValue, false, null);
	}

	public SettingMetadata(String name, String defaultValue, boolean clearOnForget, SettingWriteRule writeRule) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.clearOnForget = clearOnForget;
		this.writeRule = writeRule;
	}
}
