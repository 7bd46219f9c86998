package com.company.product.utils.spring;

import java.beans.PropertyEditorSupport;

/**
 * Binds request parameters to the constants of an enum by name, with or without case.
 */
public class EnumBinder extends PropertyEditorSupport {

	private final Class<? extends Enum> type;
	private final boolean caseSensitive;

	public EnumBinder(Class<? extends Enum> type, boolean caseSensitive) {
		this.type = type;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public void setAsText(String text) {
		if (text == null || text.isBlank()) {
			setValue(null);
			return;
		}
		String name = text.trim();
		for (Enum<?> constant : type.getEnumConstants()) {
			if (caseSensitive ? constant.name().equals(name) : constant.name().equalsIgnoreCase(name)) {
				setValue(constant);
				return;
			}
		}
		throw new IllegalArgumentException("No " + type.getSimpleName() + " named " + text);
	}

	@Override
	public String getAsText() {
		return getValue() == null ? "" : ((Enum<?>) getValue()).name();
	}
}
