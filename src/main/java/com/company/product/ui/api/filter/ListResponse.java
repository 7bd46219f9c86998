package com.company.product.ui.api.filter;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * A page of a list (its items are the children of the list) and the number of items in the whole
 * list.
 */
@Getter
public class ListResponse<T> {

    private final List<T> children;
    private final int totalCount;

    public ListResponse(List<T> children, int totalCount) {
        this.children = children;
        this.totalCount = totalCount;
    }

    /**
     * The whole list in one page.
     */
    public ListResponse(List<T> children) {
        this(children, children == null ? 0 : children.size());
    }

    public static <T> ListResponse<T> empty() {
        return new ListResponse<>(Collections.emptyList(), 0);
    }
}
