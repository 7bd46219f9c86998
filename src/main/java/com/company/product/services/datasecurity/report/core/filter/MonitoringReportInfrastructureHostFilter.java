/*
 * Lists the host infrastructure columns that monitoring reports can filter and sort on. At class
 * load it builds a case-sensitive lookup from field name to constant for getByValue, which returns
 * null when a name is unknown. It also builds a sortable map from a lowercased name to a column
 * path with the prefix "h.". Values are never converted.
 */
package com.company.product.services.datasecurity.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportInfrastructureHostFilter implements BasicFilter {
    HOSTNAME("hostName"), VCNAME("vcName"), CPUCORES("cpuCores"), COUNTVMS("countVMs"),
    COUNTCPUS("countCpus"), CPUPERCORES("cpuPerCores"), CPUPERVMS("cpuPerVMs");

    private static Map<String, MonitoringReportInfrastructureHostFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportInfrastructureHostFilter>();


    static {
        // Enum constants are created before this static block runs, so values() already holds all
        // seven.
        for (final MonitoringReportInfrastructureHostFilter _s : values()) {
            LOOKUP_MAP.put(_s.getField(), _s);
        }

        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {
        final Map<String, String> _m = new HashMap<String, String>();
        for (final MonitoringReportInfrastructureHostFilter _f : values()) {
            String logicalKey = _f.getField().toLowerCase();
            // Both the key and the path are lowercased. For example, "cpuPerVMs" gives the key
            // "cpupervms" with the value "h.cpupervms".
            _m.put(logicalKey, "h." + _f.getField().toLowerCase());
        }

        SORTABLE_MAP = Collections.unmodifiableMap(_m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private String field;

    private MonitoringReportInfrastructureHostFilter(final String field) {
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

    public static MonitoringReportInfrastructureHostFilter getByValue(final String field) {
        return MonitoringReportInfrastructureHostFilter.LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(final String o) {
        return o;
    }
}
