package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Searches the file systems of a file level recovery session below a path, in the background, or the
 * application database open at the path. The values of the filter's criteria are the terms searched
 * for; the found items come back, one page as the filter asks, through the list result of the
 * operation.
 */
@Component
public class FlrSearchOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession> {

    /**
     * Starts the search and returns the id of its operation.
     */
    public String run(final String uuid, final String path, final TypedDataFilter filter) throws ItemRecoveryServiceException {
        final FlrSessionContext sessionContext = retrieveContext(uuid);
        final FlrSession session;
        final OlrSessionInfo database;
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        final String searchPath = path == null || path.isEmpty() ? FlrConstants.ROOT : path;
        final FlrSearchRequest request = new FlrSearchRequest().setPath(searchPath).setPaths(getSearchTerms(filter));
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
            session = retrieveSession(sessionContext);
            final OlrSessionInfo info = sessionContext.isOlrSupport() ? sessionContext.getOlrSessionInfo(searchPath) : null;
            database = info != null && info.getState() == OlrSessionInfo.STATE.ACTIVE ? info : null;
            operation.setRequest(request);
            sessionContext.getOperations().put(operation.getId(), operation);
        }
        taskExecutorService.queue(Lang.get("services.flr.search.task"), BasicAccountInfo.create(), factory -> {
            try {
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
                final RestorableItem[] found;
                final boolean limitReached;
                if (database != null) {
                    final OlrListResult result = database.getSession().search(new ListRequest().setPath(searchPath)
                            .setPaths(request.getPaths()));
                    assertHasResult(result);
                    found = result.getItems() == null ? FlrConstants.EMPTY_LIST : result.getItems();
                    limitReached = false;
                } else {
                    final FlrSearchResult result = session.search(request);
                    assertHasResult(result);
                    found = result.getObjects() == null ? FlrConstants.EMPTY_LIST : result.getObjects();
                    limitReached = result.isLimitReached();
                }
                final int start = filter == null ? 0 : Math.max(0, filter.getStart());
                final int count = filter == null || filter.isUseUnlimitedCount() ? found.length : filter.getCount();
                final int end = (int) Math.min(found.length, (long) start + count);
                final RestorableItem[] page = start >= end ? FlrConstants.EMPTY_LIST : Arrays.copyOfRange(found, start, end);
                final FlrSessionListResult listResult = new FlrSessionListResult(page, searchPath, limitReached || end < found.length,
                        true, sessionContext.isOlrSupport(), database != null, start, count, found.length);
                synchronized (sessionContext.getLOCK()) {
                    operation.setResult(listResult).setFound(found.length).setSucceeded();
                }
            } catch (Throwable t) {
                reportOperationFailure(operation, sessionContext, Utils.getDescription(t));
            }
        });
        return operation.getId();
    }

    /**
     * The non-empty values of the filter's criteria, nested ones included.
     */
    private static List<String> getSearchTerms(final TypedDataFilter filter) {
        final List<String> terms = new ArrayList<>();
        if (filter != null && filter.getCriteria() != null) {
            collectTerms(filter.getCriteria(), terms);
        }
        return terms;
    }

    private static void collectTerms(final List<DataFilterCriterion> criteria, final List<String> terms) {
        for (final DataFilterCriterion criterion : criteria) {
            if (criterion == null) {
                continue;
            }
            addTerm(criterion.getValue(), terms);
            if (criterion.getValues() != null) {
                for (final Object value : criterion.getValues()) {
                    addTerm(value, terms);
                }
            }
            if (criterion.getCriteria() != null) {
                collectTerms(criterion.getCriteria(), terms);
            }
        }
    }

    private static void addTerm(final Object value, final List<String> terms) {
        if (value != null && !String.valueOf(value).isEmpty()) {
            terms.add(String.valueOf(value));
        }
    }
}
