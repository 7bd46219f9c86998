package com.company.product.services.rts.rts.core.model;

import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.ui.api.filter.TypedDataFilter;

/**
 * What a virtual mount session searches with: the searcher of the application whose data the
 * session last listed (Exchange mailboxes, Exchange items, SQL tables). A session keeps one at a
 * time, and listing another kind of data swaps it.
 */
public interface VirtualMountContextSearcher {

    /**
     * The items below the path that the filter selects, one page as the filter asks.
     */
    FlrSessionListResult search(VirtualMountSessionContext context, String path, TypedDataFilter filter) throws Exception;
}
