package com.company.product.hypervisors.physical.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Rules for the physical machine settings, such as the workstation detection skip indicators (a
 * comma-separated list of markers by which a host is not taken for a workstation).
 */
public final class PhysicalSettingRules {

    private PhysicalSettingRules() {
    }

    /**
     * Trims each indicator, drops empty ones and repeats (keeping the first), and joins them with
     * commas: " a, ,b,a " gives "a,b". Null or blank gives null.
     */
    public static String normalizeSkipIndicators(String indicators) {
        if (indicators == null) {
            return null;
        }
        Set<String> unique = Arrays.stream(indicators.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return unique.isEmpty() ? null : String.join(",", unique);
    }
}
