package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

/**
 * A message key with its arguments, rendered in the current language or in English only when it is shown.
 */
public interface I18nKey {

	String key();

	Object[] arguments();

	/**
	 * Renders the key in the current language.
	 */
	default String toLocalizedString() {
		return Lang.get(key(), arguments());
	}

	/**
	 * Renders the key in English.
	 */
	default String toEnglishString() {
		return Lang.getEnglish(key(), arguments());
	}
}
