package com.company.product.ui.api.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What part of a list the UI asks for: the criteria the items must meet, the sort order, and the
 * page (start and count). With useUnlimitedCount, count is not limited.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataFilter {

    /**
     * The page size when a request names none.
     */
    public static final int DEFAULT_COUNT = 50;

    private int start;
    private int count = DEFAULT_COUNT;
    private boolean useUnlimitedCount;
    private String sort;
    private Boolean sortAsc = Boolean.TRUE;
    private List<String> sorts;
    private List<Boolean> sortsAsc;
    private List<DataFilterCriterion> criteria = new ArrayList<>();

    public static DataFilter createEmpty() {
        return new DataFilter();
    }

    public static DataFilter createSortedBy(BasicFilter field) {
        return new DataFilter().setSort(field.getField()).setSortAsc(Boolean.TRUE);
    }

    public static DataFilter createSortedByName() {
        return new DataFilter().setSort("name").setSortAsc(Boolean.TRUE);
    }

    /**
     * The first top-level criterion on the field, or null.
     */
    public DataFilterCriterion getCriterion(String name) {
        if (criteria != null) {
            for (DataFilterCriterion criterion : criteria) {
                if (name.equals(criterion.getName())) {
                    return criterion;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DataFilter{start=" + start + ", count=" + (useUnlimitedCount ? "unlimited" : count) + ", sort=" + sort
            + (Boolean.FALSE.equals(sortAsc) ? " desc" : "") + ", criteria=" + criteria + "}";
    }
}
