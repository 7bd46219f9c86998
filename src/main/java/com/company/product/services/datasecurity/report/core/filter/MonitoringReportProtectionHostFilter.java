/*
 * Lists the host protection columns that monitoring reports can filter and sort on. It builds the
 * same two maps as the other report filters: an exact-name lookup for getByValue and a sortable
 * map from a lowercased name to a path with the prefix "h.". Two constants share the field name
 * "licensed", which shapes both maps.
 */
package com.company.product.services.datasecurity.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportProtectionHostFilter implements BasicFilter {
    /**
     * LICENSED and INVOLVEBACKUPJOB both use the field "licensed".
     */
    NAME("vmName"), HOSTNAME("hostName"), LICENSED("licensed"), INVOLVEBACKUPJOB("licensed");

    private static Map<String, MonitoringReportProtectionHostFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportProtectionHostFilter>();


    static {
        for (final MonitoringReportProtectionHostFilter _s : values()) {
            // values() runs in declaration order, so the later put replaces the earlier one, and
            // getByValue("licensed") returns INVOLVEBACKUPJOB.
            LOOKUP_MAP.put(_s.getField(), _s);
        }

        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {
        final Map<String, String> _m = new HashMap<String, String>();
        for (final MonitoringReportProtectionHostFilter _f : values()) {
            String logicalKey = _f.getField().toLowerCase();
            // Skipping INVOLVEBACKUPJOB leaves the single entry "licensed" mapped to "h.licensed".
            // Without the skip, the shared key would simply be written twice with the same value.
            if (_f != INVOLVEBACKUPJOB) {
                _m.put(logicalKey, "h." + _f.getField().toLowerCase());
            }
        }

        SORTABLE_MAP = Collections.unmodifiableMap(_m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private String field;

    private MonitoringReportProtectionHostFilter(final String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    public static MonitoringReportProtectionHostFilter getByValue(final String field) {
        return MonitoringReportProtectionHostFilter.LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(final String o) {
        return o;
    }
}
