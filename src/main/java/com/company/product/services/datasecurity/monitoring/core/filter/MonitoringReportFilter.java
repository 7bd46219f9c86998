/*
 * Fields on which monitoring reports can be filtered and sorted. Each constant names a request
 * field. One static map finds a constant by its exact field name. A second map links lower-cased
 * field names to query columns for sorting, and castValue turns a filter string into the value to
 * compare.
 */
package com.company.product.services.datasecurity.monitoring.core.filter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportFilter implements BasicFilter {

    ID("id"),
    NAME("name"),
    TYPE("type"),
    GROUPNAME("groupName"),
    GROUP_ID("groupId"),
    ;

    private String field;
    /**
     * Keys are the exact field names, so lookup is case-sensitive, and getByValue returns null for
     * an unknown name.
     */
    private static Map<String, MonitoringReportFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportFilter>();
    static {
        for (MonitoringReportFilter filter : MonitoringReportFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        // After filling, the map is swapped for a read-only view.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;
    static {
        // lower-cased field name -> query column
        Map<String, String> s = new HashMap<>();
        for (MonitoringReportFilter f : values()) {
            // Keys are lower-cased; for example, groupName becomes groupname, so a sort key must
            // be lower-cased before it is looked up.
            String logicalKey = f.getField().toLowerCase();
            switch (f) {
            case NAME:
            case TYPE:
                // Resolves to a column on the mr alias with the field's own name; for example,
                // NAME gives mr.name.
                s.put(logicalKey, "mr." + f.getField());
                break;
            case GROUPNAME:
                s.put(logicalKey, "g.name");
                break;
            // ID and GROUP_ID get no entry, so they cannot be used for sorting.
            default:
                break;
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(s);
    }
    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }


    private MonitoringReportFilter(String field) {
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

    public static MonitoringReportFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }


    @Override
    public Object castValue(String value) throws NoSuchFieldException {
        switch (this) {
        case TYPE:
            // The string must match a report-type constant name exactly, and the result is that
            // constant's ordinal, so the first constant gives 0. An unmatched name throws
            // IllegalArgumentException from Enum.valueOf.
            return Enum.valueOf(ApiConstants.MONITORING_REPORT_TYPE.class, value).ordinal();
        default:
            return value;
        }
    }

}
