/*
 * Maps the filter and sort names used by event queries to enum constants, and converts raw string
 * filter values to typed values. getByValue resolves an exact field name. getSortableMap resolves
 * a lower-cased name back to its exact spelling. castValue picks a conversion by reflecting on the
 * type of the same-named field declared in Event.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum EventFilter implements BasicFilter {
    ID("id"),
    NAME("name"),
    TITLE("title"),
    DESCRIPTION("description"),
    SOURCE("source"),
    TYPE("type"),
    SEVERITY("severity"),
    JOBID("jobId"),
    DISMISSED("dismissed"),
    DISMISSIBLE("dismissible"),
    RPARAM("rParam"),
    LPARAM("lParam"),
    UPDATED("updated"),
    ADDED("added"),
    USER("triggeredByUserId"),
    JOBSCHEDULENAME("jobScheduleName"),
    INITIATEDBY("initiatedBy"),
    HIDDEN("hidden"),
    RELATEDVID1("relatedVid1"),
    RELATEDVID2("relatedVid2");

    private String field;
    private EventFilter(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getSubField() {
        // No constant defines a sub-field, so this is always null.
        return null;
    }

    private static Map<String, EventFilter> LOOKUP_MAP = new HashMap<>();

    static {
        // Keys are the exact-case field strings, and the map is then made unmodifiable. getByValue
        // therefore returns null for any other spelling, such as "jobid".
        for (EventFilter rs : EventFilter.values()) {
            LOOKUP_MAP.put(rs.getField(), rs);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }
    
    private static final Map<String, String> SORTABLE_MAP; // will try to honour exact names regardless of case, lowercase is lookup key
    
    static {
        Map<String, String> m = new HashMap<>();
        for (EventFilter rs : EventFilter.values()) {
            if (rs.getField() != null) m.put(rs.getField().toLowerCase(), rs.getField());
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static EventFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        // getDeclaredField throws NoSuchFieldException when Event has no field with this name. The
        // checks below run in order, so the first matching type wins; for example, an enum-typed
        // SEVERITY field is handled by the first branch.
        Class c = Event.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            if ("rParam".equals(field)) {
                // This field holds a type UUID, so the incoming type name is translated through
                // the type service instead of being parsed as a number.
                return InventoryTypeService.getTypeInfoFromTypeName(o).getTypeUuid();
            } else {
                return Long.valueOf(o);
            }
        } else if (c.equals(int.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Integer.class)) {
            if ("source".equals(field)) {
                // This field is stored as the ordinal of its SOURCE constant, so the first
                // constant becomes 0. An unknown name throws IllegalArgumentException.
                return Enum.valueOf(EventConstants.SOURCE.class, o).ordinal();
            } else {
                return Integer.valueOf(o);
            }
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else if (c.equals(DateTime.class)) {
            return DateTime.parse(o);
        } else if (LOOKUP_MAP.get(field) == SEVERITY) {
            return Enum.valueOf(PlatformEventConstants.SEVERITY.class, o);
        }
        return o;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
