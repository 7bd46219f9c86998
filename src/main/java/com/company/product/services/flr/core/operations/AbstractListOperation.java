package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrListResult;
import com.company.product.api.plugin.features.olr.call.OlrOpenRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

/**
 * Lists the items under a path of a recovery session in the background: the root of the file
 * systems, the root of the application databases, the contents of an application database, or a
 * folder. A cached listing of the path is handed back at once.
 *
 * @param <LR> the list result of the session's plugin
 */
public abstract class AbstractListOperation<T extends AbstractSessionContext<T, S>, S extends Session, LR extends Result>
        extends AbstractItemRecoveryOperation<T, S> {

    protected abstract void listItems(String path, T sessionContext, ItemRecoveryOperation operation, Integer start, Integer limit,
                                      FlrConstants.LIST_FILTER listFilter, FlrConstants.RECOVERY_VIEW_TYPE viewType)
            throws ItemRecoveryServiceException, GenericException;

    protected abstract void listRootFilesystem(String path, T sessionContext, ItemRecoveryOperation operation,
                                               FlrConstants.RECOVERY_VIEW_TYPE viewType);

    protected abstract void listRootApplicationDatabase(String path, T sessionContext, ItemRecoveryOperation operation);

    protected abstract void openApplicationDatabase(String path, T sessionContext, ItemRecoveryOperation operation)
            throws GenericException;

    protected abstract RestorableItem[] getRestorableItems(LR result);

    /**
     * Starts the listing and returns the id of its operation, whose result the caller collects
     * later.
     */
    public String run(ListPathRequest request) throws ItemRecoveryServiceException {
        final T sessionContext = retrieveContext(request.getUuid());
        assertActive(sessionContext);
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        final String path = request.getPath() == null ? FlrConstants.ROOT : request.getPath();
        // The databases' root is cached under the plain path (listRootApplicationDatabase), the file systems' root by view type.
        final String cacheKey = request.getViewType() == null || !FlrConstants.ROOT.equals(path)
                || request.getListMode() == FlrConstants.LIST_MODE.APP_ROOT ? path : path + request.getViewType();
        synchronized (sessionContext.getLOCK()) {
            sessionContext.getOperations().put(operation.getId(), operation);
            FlrSessionListResult cached = sessionContext.getListResultCache().get(cacheKey);
            if (cached != null && request.getListMode() != FlrConstants.LIST_MODE.APP_CONTENTS) {
                alerter.l7info("services.flr.caching.hit", sessionContext.getUuid(), cacheKey);
                operation.setResult(cached).setSucceeded();
                return operation.getId();
            }
        }
        alerter.l7info("services.flr.list.start", sessionContext.getUuid(), operation.getId(), path, request.getListMode());
        taskExecutorService.queue(Lang.get("services.flr.list.task"), BasicAccountInfo.create(), factory -> {
            try {
                FlrConstants.LIST_MODE mode = request.getListMode() == null ? FlrConstants.LIST_MODE.NORMAL : request.getListMode();
                switch (mode) {
                    case FS_ROOT:
                        listRootFilesystem(path, sessionContext, operation, request.getViewType());
                        break;
                    case APP_ROOT:
                        listRootApplicationDatabase(path, sessionContext, operation);
                        break;
                    case APP_CONTENTS:
                        openApplicationDatabase(path, sessionContext, operation);
                        break;
                    default:
                        listItems(path, sessionContext, operation, request.getStart(), request.getLimit(), request.getListFilter(),
                                request.getViewType());
                }
            } catch (Throwable t) {
                reportOperationFailure(operation, sessionContext, Utils.getDescription(t));
            }
        });
        return operation.getId();
    }

    /**
     * Lists a path of the session's file systems: the root through listRootFilesystem, anything
     * below it through the session.
     */
    @SuppressWarnings("unchecked")
    protected void listFilesystem(String path, T sessionContext, ItemRecoveryOperation operation,
                                  FlrConstants.RECOVERY_VIEW_TYPE viewType) throws ItemRecoveryServiceException, GenericException {
        if (FlrConstants.ROOT.equals(path)) {
            listRootFilesystem(path, sessionContext, operation, viewType);
            return;
        }
        S session = retrieveSession(sessionContext);
        ListRequest request = new ListRequest().setPath(path);
        operation.setRequest(request).setStarted();
        LR result = (LR) session.list(request);
        assertHasResult(result);
        RestorableItem[] items = getRestorableItems(result);
        if (items == null) {
            items = FlrConstants.EMPTY_LIST;
        }
        completeListOperation(sessionContext, operation, path, new FlrSessionListResult(items, path, sessionContext.isOlrSupport(),
                false, FlrConstants.LIST_RESULT.OK, null, null, items.length));
    }

    /**
     * Lists a path inside the application database that the OLR session of the path has open. A
     * window of the items is kept when start and limit are given.
     */
    protected void listApplicationDatabase(String path, OlrSessionInfo sessionInfo, T sessionContext, ItemRecoveryOperation operation,
                                           Integer start, Integer limit, FlrConstants.LIST_FILTER listFilter) throws GenericException {
        ListRequest request = new ListRequest().setPath(path);
        operation.setRequest(request).setStarted();
        OlrListResult result = sessionInfo.getSession().list(request);
        RestorableItem[] items = result == null || result.getItems() == null ? FlrConstants.EMPTY_LIST : result.getItems();
        itemRecoveryResolverService.sortListResult(sessionContext.getApplicationType(), items);
        completeListOperation(sessionContext, operation, path, new FlrSessionListResult(items, path, true, true,
                FlrConstants.LIST_RESULT.OK, start, limit, items.length));
    }

    /**
     * Stores the listing with the operation and in the session's cache.
     */
    protected void completeListOperation(T sessionContext, ItemRecoveryOperation operation, String cacheKey,
                                         FlrSessionListResult listResult) {
        synchronized (sessionContext.getLOCK()) {
            addResultToCache(sessionContext, cacheKey, listResult);
            operation.setResult(listResult).setSucceeded();
        }
    }

    /**
     * The result of the session's succeeded open operation whose request is of the given type, or
     * null.
     */
    protected Result findOpenOperationResult(T sessionContext, Class<? extends Request> openRequestType) {
        for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {
            if (operation.isSucceeded() && openRequestType.isInstance(operation.getRequest())) {
                return operation.getResult();
            }
        }
        return null;
    }

    /**
     * The listing of the application database at the path, as its OLR open operation left it, or
     * null.
     */
    protected FlrSessionListResult findOlrOpenOperationResult(T sessionContext, String path) {
        for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {
            if (operation.isSucceeded() && operation.getRequest() instanceof OlrOpenRequest
                    && operation.getResult() instanceof FlrSessionListResult listResult && path.equals(listResult.getPath())) {
                return listResult;
            }
        }
        return sessionContext.getListResultCache().get(path);
    }
}
