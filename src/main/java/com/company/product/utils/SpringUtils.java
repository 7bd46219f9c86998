package com.company.product.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.AbstractEnvironment;

/**
 * Helpers for Spring.
 */
public final class SpringUtils {

	public static final String PRODUCTION_PROFILE = "production";
	public static final String DEVELOPMENT_PROFILE = "development";

	private SpringUtils() {
	}

	/**
	 * Adds the profile of the mode, production or development, to the active profiles of the contexts created from now on.
	 */
	public static void addProfile(boolean productionMode) {
		Set<String> profiles = new LinkedHashSet<>();
		String active = System.getProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME);
		if (active != null && !active.isBlank()) {
			for (String profile : active.split(",")) {
				profiles.add(profile.trim());
			}
		}
		profiles.add(productionMode ? PRODUCTION_PROFILE : DEVELOPMENT_PROFILE);
		System.setProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME, String.join(",", profiles));
	}

	/**
	 * The beans of the context, and of its ancestors, of the type.
	 */
	public static <T> Collection<T> getBeansOfType(ApplicationContext context, Class<T> type) {
		Set<T> beans = new LinkedHashSet<>();
		for (ApplicationContext current = context; current != null; current = current.getParent()) {
			beans.addAll(current.getBeansOfType(type).values());
		}
		return beans;
	}
}
