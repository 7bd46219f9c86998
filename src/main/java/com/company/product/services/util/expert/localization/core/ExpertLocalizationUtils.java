package com.company.product.services.util.expert.localization.core;

/**
 * Helpers of localization modules.
 */
public final class ExpertLocalizationUtils {

    private ExpertLocalizationUtils() {
    }

    /**
     * The identifier as it may appear in a file or folder name: letters, digits, '-' and '_'
     * stay, anything else becomes '_'.
     */
    public static String toFileString(String identifier) {
        return identifier == null ? null : identifier.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
