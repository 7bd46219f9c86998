/*
 * Carries the parameters of one path-listing call: a uuid, the path, list mode and filter, paging
 * bounds start and limit, and a recovery view type. Each setter returns the same instance, so a
 * request can be built in one chained expression, and any field that is never set stays null.
 */
package com.company.product.services.flr.core.call;

import com.company.product.services.flr.FlrConstants;

public class ListPathRequest {
    private String uuid;
    private String path;
    private FlrConstants.LIST_MODE listMode;
    private FlrConstants.LIST_FILTER listFilter;
    /**
     * These are boxed Integer rather than int, so start and limit stay null when no paging is set,
     * and code that reads them must check for null before unboxing.
     */
    private Integer start;
    private Integer limit;
    private FlrConstants.RECOVERY_VIEW_TYPE viewType;

    public FlrConstants.LIST_FILTER getListFilter() {
        return listFilter;
    }

    public ListPathRequest setListFilter(FlrConstants.LIST_FILTER listFilter) {
        this.listFilter = listFilter;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public ListPathRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getPath() {
        return path;
    }

    public ListPathRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public FlrConstants.LIST_MODE getListMode() {
        return listMode;
    }

    public ListPathRequest setListMode(FlrConstants.LIST_MODE listMode) {
        this.listMode = listMode;
        return this;
    }

    public Integer getStart() {
        return start;
    }

    public ListPathRequest setStart(Integer start) {
        this.start = start;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public ListPathRequest setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public FlrConstants.RECOVERY_VIEW_TYPE getViewType() {
        return viewType;
    }

    public ListPathRequest setViewType(FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        this.viewType = viewType;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null, e.g. uuid='null'; the two string
        // fields are wrapped in single quotes.
        return "ListPathRequest{" +
                "uuid='" + uuid + '\'' +
                ", path='" + path + '\'' +
                ", listMode=" + listMode +
                ", listFilter=" + listFilter +
                ", start=" + start +
                ", limit=" + limit +
                ", viewType=" + viewType +
                '}';
    }
}
