package com.company.product.services.msptenantdata.tenantevent.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Filter and sort keys of the tenant event listing. Each field is a property of TenantEvents;
 * TENANT filters by the uuid of the tenant the event came from ("0" stands for the master tenant).
 */
public enum TenantEventsFilter implements BasicFilter {
    ID("id", null),
    EVENTID("eventId", null),
    EVENTNAME("eventName", null),
    TITLE("title", null),
    DESCRIPTION("description", null),
    TYPE("type", null),
    SEVERITY("severity", null),
    SOURCE("source", null),
    DISMISSED("dismissed", null),
    DISMISSIBLE("dismissible", null),
    INITIATEDBY("initiatedById", null),
    LPARAM("lParam", null),
    RPARAM("rParam", null),
    ADDED("added", null),
    UPDATED("updated", null),
    TENANT("tenant", "uuid");

    private final String field;
    private final String subField;

    /**
     * Keys are exact field names; getByValue returns null for an unknown one.
     */
    private static final Map<String, TenantEventsFilter> LOOKUP_MAP;

    /**
     * Lower-cased request name to the sort column. Columns of the tenant (a second level) cannot
     * sort the events of the master tenant, which have no tenant.
     */
    private static final Map<String, String> SORTABLE_MAP;

    private static final String TENANT_SORT_COLUMN = "tenant.name";

    static {
        Map<String, TenantEventsFilter> lookup = new HashMap<>();
        Map<String, String> sortable = new HashMap<>();
        for (TenantEventsFilter f : values()) {
            lookup.put(f.field, f);
            sortable.put(f.field.toLowerCase(), f == TENANT ? TENANT_SORT_COLUMN : f.field);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(lookup);
        SORTABLE_MAP = Collections.unmodifiableMap(sortable);
    }

    TenantEventsFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public static TenantEventsFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    /**
     * Whether the sort column lies on a related entity (e.g. "tenant.name") rather than on the
     * event itself.
     */
    public static boolean isTwoLevelSort(String sortColumn) {
        return sortColumn != null && sortColumn.contains(".");
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return subField;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValue(String value) throws NoSuchFieldException {
        if (this == TENANT) {
            return value;
        }
        Class c = TenantEvents.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, value);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (c.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else if (c.equals(DateTime.class)) {
            return DateTime.parse(value);
        }
        return value;
    }
}
