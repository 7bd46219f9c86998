package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.model.VirtualMountContextSearcher;

import lombok.Getter;

/**
 * The items listed under a path of a recovery session, with the paging window they came in and
 * the outcome of the listing.
 */
@Getter
public class FlrSessionListResult extends Result {
    private final RestorableItem[] objects;
    private final String path;
    private final boolean olrSupport;
    private final boolean olrResult;
    private final FlrConstants.LIST_RESULT result;
    /**
     * The absolute index of the first item of a paged result; null when the result is not paged.
     */
    private final Integer start;
    private final Integer count;
    private final int total;
    private final boolean hasMore;
    private final boolean search;
    /**
     * The searcher of the application whose data a virtual mount listing returned, or null.
     */
    private VirtualMountContextSearcher virtualMountContextSearcher;

    public FlrSessionListResult(RestorableItem[] objects, String path, boolean olrSupport, boolean olrResult,
                                FlrConstants.LIST_RESULT result, Integer start, Integer count, int total) {
        this(objects, path, false, false, olrSupport, olrResult, result, start, count, total);
    }

    /**
     * A page of a paged listing: hasMore tells that items follow the page.
     */
    public FlrSessionListResult(RestorableItem[] objects, String path, boolean hasMore, boolean search, boolean olrSupport,
                                boolean olrResult, Integer start, Integer count, int total) {
        this(objects, path, hasMore, search, olrSupport, olrResult, FlrConstants.LIST_RESULT.OK, start, count, total);
    }

    private FlrSessionListResult(RestorableItem[] objects, String path, boolean hasMore, boolean search, boolean olrSupport,
                                 boolean olrResult, FlrConstants.LIST_RESULT result, Integer start, Integer count, int total) {
        this.objects = objects;
        this.path = path;
        this.hasMore = hasMore;
        this.search = search;
        this.olrSupport = olrSupport;
        this.olrResult = olrResult;
        this.result = result;
        this.start = start;
        this.count = count;
        this.total = total;
    }

    public FlrSessionListResult setVirtualMountContextSearcher(VirtualMountContextSearcher virtualMountContextSearcher) {
        this.virtualMountContextSearcher = virtualMountContextSearcher;
        return this;
    }

    public int getObjectCount() {
        return objects == null ? 0 : objects.length;
    }
}
