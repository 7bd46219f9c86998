package com.company.product.api.plugin.factory.services.notification.hints;

import lombok.Getter;

/**
 * A text hint given as a localization key and its parameters.
 */
@Getter
public class LocalizedStringHint implements Hint {
	private final String key;
	private final Object[] parameters;

	public LocalizedStringHint(String key, Object... parameters) {
		this.key = key;
		this.parameters = parameters;
	}

	public static LocalizedStringHint of(String key, Object... parameters) {
		return new LocalizedStringHint(key, parameters);
	}
}
