package com.company.product.services.rts.rts.core.operations;

import java.util.List;

/**
 * One page of a listing of recoverable items, with the number of items in the whole listing.
 *
 * @param <T> the item type
 */
public class ItemListDescriptor<T> {

    private final List<T> items;
    private final int itemTotalCount;

    public ItemListDescriptor(List<T> items, int itemTotalCount) {
        this.items = items;
        this.itemTotalCount = itemTotalCount;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemTotalCount() {
        return itemTotalCount;
    }
}
