package com.company.product.ui.api.filter;

import java.util.List;

import lombok.Getter;

/**
 * A page of a list and the number of items in the whole list.
 */
@Getter
public class ListResponse<T> {

    private final List<T> list;
    private final int totalCount;

    public ListResponse(List<T> list, int totalCount) {
        this.list = list;
        this.totalCount = totalCount;
    }

    /**
     * The whole list in one page.
     */
    public ListResponse(List<T> list) {
        this(list, list == null ? 0 : list.size());
    }
}
