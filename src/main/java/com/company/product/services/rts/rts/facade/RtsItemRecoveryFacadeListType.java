package com.company.product.services.rts.rts.facade;

/**
 * How a recovery listing is asked for: the ordinary listing, which can be searched, or the tree
 * of folders, which cannot.
 */
public enum RtsItemRecoveryFacadeListType {
    ORDINARY_LIST_TYPE(true),
    TREE_LIST_TYPE(false);

    private final boolean searchable;

    RtsItemRecoveryFacadeListType(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSearchable() {
        return searchable;
    }
}
