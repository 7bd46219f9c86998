package com.company.product.utils;

import com.company.product.services.i18n.Lang;

/**
 * A request value failed validation. The message is rendered from a message key and its arguments.
 */
public class ValidationException extends RuntimeException {

	private final String messageKey;
	private final Object[] arguments;

	public ValidationException(String messageKey, Object... arguments) {
		super(Lang.get(messageKey, arguments));
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
