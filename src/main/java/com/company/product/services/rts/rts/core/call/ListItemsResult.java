package com.company.product.services.rts.rts.core.call;

import java.util.List;

/**
 * The names a recovery agent listed under a path (files, folders, tables).
 */
public class ListItemsResult {

    /**
     * Why a listing is incomplete, while the items found are still listed.
     */
    public enum ERROR {
        PERMISSIONS,
        STOPPED_INSTANCE
    }

    private final List<String> items;
    private ERROR error;

    public ListItemsResult(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    public ERROR getError() {
        return error;
    }

    public ListItemsResult setError(ERROR error) {
        this.error = error;
        return this;
    }
}
