package com.company.product.services.i18n.keys;

import java.util.Arrays;

/**
 * The plain {@link I18nKey}: a message key and its arguments. Its string form is the text in the current language.
 */
public class LangKey implements I18nKey {

	private final String key;
	private final Object[] arguments;

	public LangKey(String key, Object... arguments) {
		this.key = key;
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public Object[] arguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LangKey)) {
			return false;
		}
		LangKey other = (LangKey) o;
		return key.equals(other.key) && Arrays.equals(arguments, other.arguments);
	}

	@Override
	public int hashCode() {
		return 31 * key.hashCode() + Arrays.hashCode(arguments);
	}
}
