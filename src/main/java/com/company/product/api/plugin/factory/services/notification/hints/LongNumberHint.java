package com.company.product.api.plugin.factory.services.notification.hints;

import lombok.Getter;

/**
 * A numeric hint.
 */
@Getter
public class LongNumberHint implements Hint {
	private final Long value;

	public LongNumberHint(Long value) {
		this.value = value;
	}
}
