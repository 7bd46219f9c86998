/*
 * Lists the vCenter server columns that monitoring reports can filter and sort on. Static blocks
 * build, once, an unmodifiable case-sensitive lookup from field name to constant and a sortable
 * map from a lowercased name to a lowercased column path with the prefix "v.". getByValue returns
 * null for any name it does not know, and castValue hands values back as strings.
 */
package com.company.product.services.datasecurity.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportVCenterServerFilter implements BasicFilter {
    VCNAME("vcName"), COUNTDATACENTERS("countDataCenters"), COUNTCLUSTERS("countClusters"), COUNTVMS("countVMs"), COUNTHOSTS("countHosts"), CPUGHZ("cpuGHz"), MEMORYGB("memoryGB"), CAPACITYTB("capacityTB");

    private static Map<String, MonitoringReportVCenterServerFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportVCenterServerFilter>();


    static {


        for (final MonitoringReportVCenterServerFilter _s : values()) {
            // Each field name is distinct, so every constant gets its own entry here.
            LOOKUP_MAP.put(_s.getField(), _s);
        }

        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {
        final Map<String, String> _m = new HashMap<String, String>();

        for (final MonitoringReportVCenterServerFilter _f : values()) {
            String logicalKey = _f.getField().toLowerCase();
            // For example, "capacityTB" gives the key "capacitytb" with the value "v.capacitytb",
            // and "cpuGHz" gives "cpughz" with "v.cpughz".
            _m.put(logicalKey, "v." + _f.getField().toLowerCase());
        }

        SORTABLE_MAP = Collections.unmodifiableMap(_m);
    }

    private String field;

    private MonitoringReportVCenterServerFilter(final String field) {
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

    public static MonitoringReportVCenterServerFilter getByValue(final String field) {
        return MonitoringReportVCenterServerFilter.LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(final String o) {
        return o;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
