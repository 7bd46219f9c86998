package com.company.product.services.i18n.exception;

import com.company.product.services.i18n.keys.I18nKey;

/**
 * An exception whose message may be a message key, rendered in the current language as the message and in English on request.
 */
public class LocalizationException extends Exception {

	private I18nKey messageKey;

	public LocalizationException() {
	}

	public LocalizationException(String message) {
		super(message);
	}

	public LocalizationException(String message, Throwable cause) {
		super(message, cause);
	}

	public LocalizationException(Throwable cause) {
		super(cause);
	}

	public LocalizationException(I18nKey messageKey) {
		super(messageKey == null ? null : messageKey.toLocalizedString());
		this.messageKey = messageKey;
	}

	public LocalizationException(I18nKey messageKey, Throwable cause) {
		super(messageKey == null ? null : messageKey.toLocalizedString(), cause);
		this.messageKey = messageKey;
	}

	public I18nKey getMessageKey() {
		return messageKey;
	}

	/**
	 * The message in English, or the plain message when it was not given as a key.
	 */
	public String getEnglishMessage() {
		return messageKey == null ? getMessage() : messageKey.toEnglishString();
	}
}
