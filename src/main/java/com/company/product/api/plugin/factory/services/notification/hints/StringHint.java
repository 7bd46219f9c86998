package com.company.product.api.plugin.factory.services.notification.hints;

import lombok.Getter;

/**
 * A raw text hint.
 */
@Getter
public class StringHint implements Hint {
	private final String text;

	public StringHint(String text) {
		this.text = text;
	}

	public static StringHint of(String text) {
		return new StringHint(text);
	}
}
