package com.company.product.services.globalsearch.facade.query.search;

/**
 * What the searches by name share.
 */
public final class GlobalSearchQueries {

    private GlobalSearchQueries() {
    }

    /**
     * A LIKE pattern, with the escape character \, that matches the lowercased text anywhere; null text matches all.
     */
    public static String containsPattern(String text) {
        if (text == null) {
            return "%";
        }
        String escaped = text.toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }
}
