/*
 * Turns item-recovery session results into API DTOs and reads or updates session state held in
 * EphemeralDataService. wrapListResult picks one of two paging paths. The OLR path slices a window
 * out of an array that already starts at the result's own offset. The FLR path scans the whole
 * array, filters by container kind, and counts what passes while it takes one page. Search results
 * get parent paths relative to the search root and are then sorted. Session state is read with
 * getAndProlong under each context's LOCK and copied into a ProlongResponse; FlrSessionStateDto is
 * then built from that copy outside the lock.
 */
package com.company.product.services.flr;

import com.company.product.api.constants.ApiConstants.RECOVERY_APP_TYPE;
import com.company.product.api.constants.ApiConstants.RECOVERY_LIST_RESULT;
import com.company.product.api.constants.ApiConstants.RECOVERY_SESSION_STATE;
import com.company.product.api.plugin.features.flr.FlrException;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrSessionInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants.APP_TYPE;
import com.company.product.services.flr.FlrConstants.LIST_FILTER;
import com.company.product.services.flr.FlrConstants.RECOVERY_VIEW_TYPE;
import com.company.product.services.flr.core.ItemRecoveryResolverService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.web.WebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

import static com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason.INTERNAL_ERROR;
import static com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason.TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT;
import static com.company.product.api.plugin.features.flr.FlrException.FlrFailureReason.TRANSPORTER_SOURCE_UNREADABLE;
import static com.company.product.services.flr.FlrConstants.SOURCE_ITEM_RECOVERY_SERVICE;

public final class FlrUtils {

    /**
     * Pairs one page of DTOs with the total reported to the client. The total is the full filtered
     * or server-side count, not the page size.
     */
    private static class WrappedListResult {
        private int totalCount;
        private List<RecoverableItemDto> nodes;

        WrappedListResult(List<RecoverableItemDto> nodes, int totalCount) {
            this.totalCount = totalCount;
            this.nodes = nodes;
        }

        public List<RecoverableItemDto> getNodes() {
            return nodes;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    // prevent instances of this class
    private FlrUtils() {
    }

    /**
     * Picks the paging path from result.isOlrResult(). The hasMore flag is always false here.
     * itemRecoveryResolverService and viewType are used only on the FLR path.
     */
    public static FlrListDto<RecoverableItemDto> wrapListResult(FlrSessionListResult result, int start, int limit, LIST_FILTER listFilter,
                                                                boolean addFullPath, FilesystemObjectNameResolver resolver,
                                                                ItemDtoFactory itemDtoFactory,
                                                                ItemRecoveryResolverService itemRecoveryResolverService,
                                                                String dbName, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        WrappedListResult wrappedListResult = result.isOlrResult() ?
                prepareWrappedOlrListResult(result, start, limit, listFilter, addFullPath,
                        resolver, itemDtoFactory, dbName) :
                prepareWrappedFlrListResult(result, start, limit, listFilter, addFullPath,
                    resolver, itemDtoFactory, itemRecoveryResolverService, dbName, viewType);

        return new FlrListDto(wrappedListResult.getNodes(), wrappedListResult.getTotalCount(), false,
                DtoHelperService.convertTo(RECOVERY_LIST_RESULT.class, result.getResult()));
    }

    /**
     * The OLR path applies no filtering of its own. The filter only reaches ItemDtoFactory as the
     * CONTAINERS_ONLY flag.
     */
    private static WrappedListResult prepareWrappedOlrListResult(FlrSessionListResult result, int start, int limit,
                                                                 LIST_FILTER listFilter, boolean addFullPath,
                                                                 FilesystemObjectNameResolver resolver,
                                                                 ItemDtoFactory itemDtoFactory, String dbName) {
        RestorableItem[] objects = result.getObjects();
        int listSize = Objects.nonNull(objects) ? objects.length : 0;
        // A negative start reads as 0. A negative limit gives a one-item page, and larger limits
        // are capped at 4000.
        int extractionStart = Math.max(start, 0);
        int extractionLimit = limit < 0 ? 1 : Math.min(limit, 4000);
        // Sized by the smaller of array length and page limit, so a large limit over a short array
        // does not over-allocate.
        List<RecoverableItemDto> nodes = new ArrayList<>(Math.min(listSize, extractionLimit));

        // objects holds only the slice of the full list that begins at result.getStart(), so the
        // requested start is shifted into array positions.
        Integer resultStart = result.getStart();
        if(Objects.nonNull(resultStart)){
            extractionStart -= resultStart;
        }
        // Turns the limit into an exclusive end index capped at the array length. For example,
        // with start 120, limit 50, result start 100 and 40 objects: start becomes 20, and 20+50
        // exceeds 40, so the end is 40 and items 20..39 are built.
        if (extractionStart + extractionLimit > listSize) {
            extractionLimit = listSize;
        } else {
            extractionLimit += extractionStart;
        }

        if (Objects.nonNull(objects)) {
            for (int i = extractionStart; i<extractionLimit; i++) {
                // The view type is fixed here rather than taken from the caller.
                RecoverableItemDto node = itemDtoFactory.create(objects[i], resolver,
                        listFilter == LIST_FILTER.CONTAINERS_ONLY, addFullPath, dbName, RECOVERY_VIEW_TYPE.HARD_DRIVES_PARTITIONS);
                // The factory may return null; such items are dropped, so a page can hold fewer
                // than limit entries.
                if (Objects.nonNull(node)) {
                    nodes.add(node);
                }
            }
        }

        // The total comes from the server result, not from the array length or page size.
        return new WrappedListResult(nodes, result.getTotal());
    }

    /**
     * Here objects holds the whole unpaged list. Paging is done after filtering, so start and
     * limit count only items that pass the filter.
     */
    private static WrappedListResult prepareWrappedFlrListResult(FlrSessionListResult result, int start, int limit,
                                                                 LIST_FILTER listFilter, boolean addFullPath,
                                                                 FilesystemObjectNameResolver resolver,
                                                                 ItemDtoFactory itemDtoFactory, ItemRecoveryResolverService itemRecoveryResolverService,
                                                                 String dbName, FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        RestorableItem[] objects = result.getObjects();
        int extractionStart = Math.max(start, 0);
        int extractionLimit = limit < 0 ? 1 : Math.min(limit, 4000);
        int listSize = Objects.nonNull(objects) ? objects.length : 0;
        int totalAvailable = 0;
        List<RecoverableItemDto> nodes;
        // The guard compares the raw start with the unfiltered array length. When it fails, the
        // answer is an empty page with total 0, not the filtered count.
        if (listSize > 0 && start < listSize) {
            int extracted = 0;
            nodes = new ArrayList<>(Math.min(listSize, extractionLimit));
            // Every element is visited, even after the page is full, so that totalAvailable ends
            // as the full filtered count.
            for (int i = 0; i < listSize; i++) {
                RestorableItem object = objects[i];
                if (!Objects.nonNull(object)) {
                    continue;
                }
                // Container status is resolved for every non-null item, including in NORMAL mode
                // where it is not needed.
                boolean isContainer = itemRecoveryResolverService.isContainer(result.isOlrSupport(), object);
                boolean canExtract;
                switch (listFilter) {
                    case NORMAL:
                        canExtract = true;
                        break;
                    case CONTAINERS_ONLY:
                        canExtract = isContainer;
                        break;
                    case NON_CONTAINERS_ONLY:
                        canExtract = !isContainer;
                        break;
                    default:
                        throw new FeatureNotSupportedException("filter type is not supported: " + listFilter);
                }
                if (canExtract) {
                    // totalAvailable is the filtered index of the current item. For example, with
                    // start 2, limit 2 and five matching items: items 0 and 1 are skipped, items 2
                    // and 3 are built, item 4 is only counted, and the total is 5.
                    if (totalAvailable >= extractionStart && extracted < extractionLimit) {
                        RecoverableItemDto node = itemDtoFactory.create(object, resolver,
                                listFilter == LIST_FILTER.CONTAINERS_ONLY, addFullPath, dbName, viewType);
                        if (Objects.nonNull(node)) {
                            nodes.add(node);
                        }
                        // Counted even when the factory returns null, so dropped items still use
                        // up page slots.
                        extracted++;
                    }
                    totalAvailable++;
                }
            }
        } else {
            // Immutable empty list; callers must not add to the returned nodes.
            nodes = Collections.emptyList();
        }
        return new WrappedListResult(nodes, totalAvailable);
    }

    /**
     * Builds one DTO per found item and sets its parent path relative to the search location.
     * Items are then sorted, and hasMore is passed on from the result.
     */
    public static <T extends PathableRestorableItem> FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result,
                                                                                                         ItemDtoFactory itemDtoFactory,
                                                                                                         Class<T> objectClass,
                                                                                                         FilesystemObjectNameResolver resolver,
                                                                                                         FlrConstants.RECOVERY_VIEW_TYPE viewType) {
        List<RecoverableItemDto> nodes;
        int total;
        String searchPath = result.getPath();
        // Parent paths are cut from UI-form paths, so the search root is converted the same way
        // when a resolver is present.
        String searchPathUi = Objects.nonNull(resolver) ? RtsUtils.convertPath(searchPath, resolver, true, viewType) : searchPath;
        boolean isSearchEndsWithSlash = searchPath.endsWith("/");
        boolean searchPathUiEndsWithSlash = searchPathUi.endsWith("/");
        // A one-character UI path such as "/" marks a search from the root.
        boolean isRootSearch = searchPathUi.length() == 1;
        // Length of the UI search prefix including one trailing slash. For example, "/vol/data"
        // gives 10, so "/vol/data/sub/x" becomes "sub/x". A root search strips nothing here.
        int junkSearchPartLen = isRootSearch ? 0 : (searchPathUiEndsWithSlash ? searchPathUi : searchPathUi + "/").length();
        boolean olrResult = result.isOlrResult();
        RestorableItem[] objects = result.getObjects();
        if (objects != null) {
            nodes = new ArrayList<>(100);
            for (RestorableItem object : result.getObjects()) {
                // Search DTOs are built without the container flag, full path or database name.
                RecoverableItemDto node = itemDtoFactory.create(object, resolver, false, false, null, viewType);
                if (node != null) {
                    // Only items of objectClass carry a path; any other item gets an empty parent
                    // path.
                    if (objectClass.isInstance(object)) {
                        String fsPath = objectClass.cast(object).getPath();
                        if (fsPath == null) {
                            node.setParentPath("");
                        } else {
                            // Joins the search path and item path with exactly one slash before
                            // converting to UI form.
                            String uiPath = RtsUtils.convertPath(isSearchEndsWithSlash ?
                                    searchPath + fsPath : searchPath + "/" + fsPath, resolver, true, viewType);
                            // For a root search, only a leading "/" is stripped.
                            int junkLen = isRootSearch && uiPath.startsWith("/") ? "/".length() : junkSearchPartLen;
                            node.setParentPath(uiPath.substring(junkLen));
                        }
                    } else {
                        node.setParentPath("");
                    }
                    nodes.add(node);
                }
            }
            // The total is the number of DTOs actually built, after null factory results were
            // dropped.
            total = sortRecoverableItemDtoList(olrResult, nodes);
        } else {
            total = 0;
            nodes = Collections.emptyList();
        }
        RECOVERY_LIST_RESULT status = DtoHelperService.convertTo(RECOVERY_LIST_RESULT.class, result.getResult());
        return new FlrListDto(nodes, total, result.isHasMore(), status);
    }

    /**
     * In OLR results, items are ordered by name, ignoring case. Otherwise items typed TYPE_FOLDER
     * come first and each group is ordered by name, ignoring case. For example, file "b.txt",
     * folder "A" and file "a.txt" sort as "A", "a.txt", "b.txt". Returns the list size.
     */
    private static int sortRecoverableItemDtoList(boolean olrResult, List<RecoverableItemDto> recoverableItemDtoList) {
        recoverableItemDtoList.sort((f1, f2) -> {
            if (olrResult) return f1.getName().compareToIgnoreCase(f2.getName());
            boolean f1Folder = FlrConstants.TYPE_FOLDER == f1.getType();
            boolean f2Folder = FlrConstants.TYPE_FOLDER == f2.getType();

            if (!f1Folder && !f2Folder) return f1.getName().compareToIgnoreCase(f2.getName());
            if (f1Folder && f2Folder) return f1.getName().compareToIgnoreCase(f2.getName());
            return f1Folder ? -1 : 1;
        });
        return recoverableItemDtoList.size();
    }

    public static FlrSessionStateDto getState(String sessionUuid,
                                              EphemeralDataService ephemeralDataService,
                                              FilesystemObjectNameResolver filesystemObjectNameResolver)
            throws ItemRecoveryManagementException {
        // Validation runs outside the try, so its failure propagates unwrapped.
        validateSessionUuid(sessionUuid);
        try {
               ProlongResponse prolongResponse = getStateAndProlong(sessionUuid, ephemeralDataService);
               // Null, rather than an exception, means no session exists under this uuid.
               if (!prolongResponse.isExists()) {
                   return null;
               }
               List<OlrSessionInfoDto> olrSessions;
            Map<String, APP_TYPE> olrSessionInfo = prolongResponse.getOlrSessionInfo();
            if (Objects.nonNull(olrSessionInfo)) {
                   olrSessions = new ArrayList<>(olrSessionInfo.size());
                   for (String path: olrSessionInfo.keySet()) {
                       // The DTO keeps both the converted UI path and the raw path. The raw path
                       // is kept as the key that identifies the OLR session.
                       String uiPath = Objects.nonNull(filesystemObjectNameResolver) ?
                               RtsUtils.convertPath(path, filesystemObjectNameResolver, true, null) : path;
                       APP_TYPE appType = olrSessionInfo.get(path);
                       OlrSessionInfoDto olrSessionInfoDto = new OlrSessionInfoDto(uiPath, path, DtoHelperService.convertTo(RECOVERY_APP_TYPE.class, appType));
                       olrSessions.add(olrSessionInfoDto);
                   }
               } else {
                   olrSessions = Collections.emptyList();
               }
               return new FlrSessionStateDto(DtoHelperService.convertTo(RECOVERY_SESSION_STATE.class, prolongResponse.getState()),
                       prolongResponse.getLastDownloadOperationId(), prolongResponse.isActiveDownloads(), prolongResponse.isDownloadStarted(), olrSessions);
           } catch (Throwable t) {
               // Every failure, including ItemRecoveryServiceException from the state read, is
               // rethrown as ItemRecoveryManagementException.
               throw new ItemRecoveryManagementException(t);
           }
    }

    public static void validateSessionUuid(String sessionUuid) {
        // Rejects a null or empty uuid through ValidationUtils, using the given message key and
        // field name.
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
    }

    /**
     * Silent no-op when either argument is null or no context exists. Reading the context with
     * getAndProlong also extends its lifetime. Any failure is swallowed, so callers never see
     * errors from this flag update.
     */
    public static <T extends AbstractSessionContext<T, S>, S extends Session> void setDownloadStarted(String sessionUuid, EphemeralDataService ephemeralDataService, boolean value) {
        if (sessionUuid != null && ephemeralDataService != null) {
            try {
                T ctx = ephemeralDataService.getAndProlong(SOURCE_ITEM_RECOVERY_SERVICE, sessionUuid);
                if (ctx != null) {
                    // The flag is changed under the context's own LOCK, the same lock
                    // getStateAndProlong holds while reading it.
                    synchronized (ctx.getLOCK()) {
                        ctx.setDownloadStarted(value);
                    }
                }
            } catch (Throwable e) {/*ignore*/}
        }
    }

    /**
     * The absent-session case is answered with ProlongResponse(false), which getState turns into
     * null.
     */
    private static <T extends AbstractSessionContext<T, S>, S extends Session> ProlongResponse getStateAndProlong(String sessionUuid, EphemeralDataService ephemeralDataService)
            throws ItemRecoveryServiceException {
        try {
            T abstractSessionContext = ephemeralDataService.getAndProlong(SOURCE_ITEM_RECOVERY_SERVICE, sessionUuid);
            if (!Objects.nonNull(abstractSessionContext)) {
                return new ProlongResponse(false);
            }
            // All fields are read under one lock so the snapshot is consistent. The OLR session
            // types are copied into a new map so the caller works without holding the lock.
            synchronized(abstractSessionContext.getLOCK()) {
                Map<String, OlrSessionInfo> olrSessions = abstractSessionContext.getOlrSessions();
                Map<String, APP_TYPE> olrSessionInfo = new HashMap<>(olrSessions.size());
                for (String path: olrSessions.keySet()) {
                    olrSessionInfo.put(path, olrSessions.get(path).getType());
                }
                return new ProlongResponse(true,
                        abstractSessionContext.getState(),
                        abstractSessionContext.getLastDownloadOperationId(),
                        abstractSessionContext.isProlongableOperationInProgress(),
                        abstractSessionContext.isDownloadStarted(),
                        olrSessionInfo);
            }
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * ExceptionUtils.indexOfThrowable matches only the exact FlrException class, not subclasses,
     * and returns the first match in the cause chain. Without a match, the generic description of
     * the outer throwable is used.
     */
    public static String getReasonTextByErrorCode(final Throwable throwable) {
        final int index = ExceptionUtils.indexOfThrowable(throwable, FlrException.class);
        String reason;
        if (index == -1) {
            reason = Utils.getDescription(throwable);
        } else {
            FlrException cause = (FlrException) ExceptionUtils.getThrowableList(throwable).get(index);
            if (TRANSPORTER_SOURCE_NOT_SUPPORTED_FORMAT == cause.getReason()) {
                reason = Lang.get("services.flr.error.not.supported.format");
            } else if (TRANSPORTER_SOURCE_UNREADABLE == cause.getReason()) {
                reason = Lang.get("services.flr.error.source.unreadable");
            } else if (INTERNAL_ERROR == cause.getReason()) {
                // For internal errors, an aborted client connection at the root cause gets a
                // localized text; otherwise the exception's own message is returned.
                reason = WebUtils.wasAborted(cause.getRootCause()) ?
                        Lang.get("services.flr.error.client.aborted") : cause.getMessage();
            } else {
                // Any other failure reason falls back to the generic description of the
                // FlrException itself.
                reason = Utils.getDescription(cause);
            }
        }
        return reason;
    }
}
