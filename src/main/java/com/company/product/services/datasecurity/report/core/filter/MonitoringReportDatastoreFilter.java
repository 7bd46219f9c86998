/*
 * Lists the datastore columns a monitoring report can filter and sort on. Two maps are built once,
 * when the enum class loads. The lookup map finds a constant by its exact field name, and the
 * sortable map turns a lowercased field name into a column path with the prefix "d.". Field values
 * pass through castValue unchanged as strings.
 */
package com.company.product.services.datasecurity.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportDatastoreFilter implements BasicFilter {
    DATASTORENAME("datastoreName"), CAPACITY("capacity"), FREESPACE("freeSpace"), USEDSPACE("usedSpace"), COUNTVMS("countVMs");

    /**
     * The map is not final, because the static block fills it and then swaps in an unmodifiable
     * view.
     */
    private static Map<String, MonitoringReportDatastoreFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportDatastoreFilter>();


    static {
        for (final MonitoringReportDatastoreFilter _s : values()) {
            // Keys are case-sensitive, so getByValue("freespace") returns null while
            // getByValue("freeSpace") returns FREESPACE.
            LOOKUP_MAP.put(_s.getField(), _s);
        }

        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {
        final Map<String, String> _m = new HashMap<String, String>();

        for (final MonitoringReportDatastoreFilter _f : values()) {
            String logicalKey = _f.getField().toLowerCase();
            // Only the key is lowercased. For example, "freeSpace" gives the key "freespace" with
            // the value "d.freeSpace", which keeps the original case unlike the other report
            // filters.
            _m.put(logicalKey, "d." + _f.getField());
        }

        SORTABLE_MAP = Collections.unmodifiableMap(_m);
    }


    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private String field;

    private MonitoringReportDatastoreFilter(final String field) {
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

    public static MonitoringReportDatastoreFilter getByValue(final String field) {
        return MonitoringReportDatastoreFilter.LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(final String o) {
        return o;
    }
}
