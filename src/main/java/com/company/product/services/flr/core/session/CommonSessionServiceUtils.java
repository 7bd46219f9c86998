package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;

/**
 * Conversions shared by the recovery session services.
 */
public final class CommonSessionServiceUtils {

	private CommonSessionServiceUtils() {
	}

	/**
	 * The plugin application type of the same name as the given one, or null when the type is null
	 * or the plugin has no type of that name.
	 */
	public static FlrConstants.APP_TYPE convertApplicationType(final com.company.product.services.flr.FlrConstants.APP_TYPE applicationType) {
		if (applicationType == null) {
			return null;
		}
		for (final FlrConstants.APP_TYPE type : FlrConstants.APP_TYPE.values()) {
			if (type.name().equals(applicationType.name())) {
				return type;
			}
		}
		return null;
	}
}
