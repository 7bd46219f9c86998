package com.company.product.services.bandwidth.core.model;

import com.company.product.services.core.dao.BasicFilter;

/**
 * Each constant names a BandwidthThrottlingRule field that a list request may filter or sort by. SCHEDULE and JOB_NAME
 * name criteria that the facade resolves itself before the query.
 */
public enum BandwidthThrottlingRuleFilter implements BasicFilter {
    ID("id"),
    NAME("name"),
    TYPE("type"),
    LIMIT_NUMBER("limitNumber"),
    LIMIT_UNIT("limitUnit"),
    STATE("state"),
    TARGET_VID("targetVids"),
    SCHEDULE("schedule"),
    JOB_NAME("job");

    private final String field;

    BandwidthThrottlingRuleFilter(String field) {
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

    /**
     * Parses a filter value to the Java type of the field: an enum constant, a number, or the text itself (the vids
     * of TARGET_VID are text).
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object castValue(String o) throws NoSuchFieldException {
        Class c = BandwidthThrottlingRule.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        }
        return o;
    }
}
