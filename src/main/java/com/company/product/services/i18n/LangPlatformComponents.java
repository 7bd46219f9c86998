package com.company.product.services.i18n;

import com.company.product.services.i18n.keys.I18nKeyUtils;

/**
 * Renders the messages of the platform components (scheduler, watchdogs) from their own resource bundle, in the current language.
 */
public final class LangPlatformComponents {

	private static final String BUNDLE = "i18n/platform";

	private LangPlatformComponents() {
	}

	public static String get(String key, Object... arguments) {
		return Lang.render(BUNDLE, Lang.getLocale(), key, I18nKeyUtils.processArguments(arguments, false));
	}
}
