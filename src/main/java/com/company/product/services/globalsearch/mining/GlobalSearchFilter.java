package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of the global data mining's result that a list may be sorted by.
 */
public enum GlobalSearchFilter implements BasicFilter {
    NAME("name"), CATEGORY("category"), HV_TYPE("hvType"), TYPE("type"), SUB_TYPE("subType");

    private static final Map<String, String> SORTABLE_MAP;

    static {
        final Map<String, String> m = new HashMap<String, String>();
        for (final GlobalSearchFilter f : values()) {
            // Sort keys are lowercased, the column keeps its case: "hvType" is sorted by key "hvtype".
            m.put(f.getField().toLowerCase(), f.getField());
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private final String field;

    GlobalSearchFilter(final String field) {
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

    @Override
    public Object castValue(final String o) {
        return o;
    }
}
