package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the items of the last listing of a virtual mount session: an item is found when its
 * name contains one of the values of the filter's criteria, case aside, or every item when the
 * filter has none. Subclasses tell which kind of item they search.
 */
public abstract class AbstractListResultSearcher implements VirtualMountContextSearcher {

    /**
     * Whether the item is of the kind this searcher searches.
     */
    protected abstract boolean isSearched(RestorableItem item);

    @Override
    public FlrSessionListResult search(VirtualMountSessionContext context, String path, TypedDataFilter filter) {
        FlrSessionListResult listResult = context.getVirtualMountSessionListResult();
        RestorableItem[] listed = listResult == null || listResult.getObjects() == null ? FlrConstants.EMPTY_LIST : listResult.getObjects();
        List<String> terms = getTerms(filter);
        List<RestorableItem> found = new ArrayList<>();
        for (RestorableItem item : listed) {
            if (item != null && isSearched(item) && matches(item, terms)) {
                found.add(item);
            }
        }
        int start = filter == null ? 0 : Math.max(0, filter.getStart());
        int count = filter == null || filter.isUseUnlimitedCount() ? found.size() : filter.getCount();
        int end = (int) Math.min(found.size(), (long) start + count);
        RestorableItem[] page = start >= end ? FlrConstants.EMPTY_LIST : found.subList(start, end).toArray(new RestorableItem[0]);
        return new FlrSessionListResult(page, path, end < found.size(), true, context.isOlrSupport(), true, start, count, found.size())
                .setVirtualMountContextSearcher(this);
    }

    private static boolean matches(RestorableItem item, List<String> terms) {
        if (terms.isEmpty()) {
            return true;
        }
        if (!(item instanceof NamedRestorableItem) || ((NamedRestorableItem) item).getName() == null) {
            return false;
        }
        String name = ((NamedRestorableItem) item).getName().toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (name.contains(term)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getTerms(TypedDataFilter filter) {
        List<String> terms = new ArrayList<>();
        if (filter != null && filter.getCriteria() != null) {
            collectTerms(filter.getCriteria(), terms);
        }
        return terms;
    }

    private static void collectTerms(List<DataFilterCriterion> criteria, List<String> terms) {
        for (DataFilterCriterion criterion : criteria) {
            if (criterion == null) {
                continue;
            }
            addTerm(criterion.getValue(), terms);
            if (criterion.getValues() != null) {
                criterion.getValues().forEach(value -> addTerm(value, terms));
            }
            if (criterion.getCriteria() != null) {
                collectTerms(criterion.getCriteria(), terms);
            }
        }
    }

    private static void addTerm(Object value, List<String> terms) {
        if (value != null && !String.valueOf(value).isBlank()) {
            terms.add(String.valueOf(value).toLowerCase(Locale.ROOT));
        }
    }
}
