package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.call.ItemDownloadRequest;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads items of a file level recovery session into the stream of the request: several items
 * (or a packed request) as one zip archive, a single unpacked item as it is.
 */
@Component
public class FlrDownloadOperation extends AbstractItemRecoveryOperation<FlrSessionContext, FlrSession>
        implements CloseableItemRecoveryOperation<FlrSessionContext, FlrSession>, DownloadableOperation<FlrSessionContext, FlrSession> {

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @Override
    public AbstractSessionCloseOperation<FlrSessionContext, FlrSession> getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }

    /**
     * An asynchronous request returns at once and reports its outcome through the request's
     * success and failure callbacks; a synchronous one throws on failure.
     */
    public void run(final ItemDownloadRequest request) throws ItemRecoveryServiceException {
        final FlrSessionContext sessionContext = retrieveContext(request.getUuid());
        final List<String> paths = request.getPaths();
        if (paths == null || paths.isEmpty()) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.operation.no.result"));
        }
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
        }
        if (sessionContext.isOlrSupport() && !sessionContext.doPathsBelongToSingleSession(paths)) {
            throw new ItemRecoveryServiceException(Lang.get("services.olr.diff.db"));
        }
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("services.flr.download.task"), BasicAccountInfo.create(), factory -> {
                try {
                    doDownload(sessionContext, request, operation);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            doDownload(sessionContext, request, operation);
        }
    }

    private void doDownload(final FlrSessionContext sessionContext, final ItemDownloadRequest request, final ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException {
        final List<String> paths = request.getPaths();
        final OlrSessionInfo olrSessionInfo = sessionContext.getOlrSessionIgnoreRootPath(paths.get(0));
        final boolean olrMode = sessionContext.isOlrSupport() && olrSessionInfo != null;
        // OLR downloads take paths relative to the OLR session root
        final String[] resultantPaths = olrMode ? OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), paths)
                : paths.toArray(new String[0]);
        final DownloadRequest.OUTPUT_TYPE outputType = request.isPack() || resultantPaths.length > 1
                ? DownloadRequest.OUTPUT_TYPE.FILE_ZIP : DownloadRequest.OUTPUT_TYPE.FILE_RAW;
        final String requestId = UUID.randomUUID().toString();
        alerter.l7info("services.flr.before.download2", sessionContext.getUuid(), requestId, Arrays.toString(resultantPaths));

        final DownloadRequest downloadRequest;
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
            final String zipComment = DownloadRequest.OUTPUT_TYPE.FILE_ZIP.equals(outputType)
                    ? createZipComment(request.getClientTimeZone(), sessionContext.getTargetType(), sessionContext.getTargetId(),
                    sessionContext.getSpId())
                    : null;
            downloadRequest = newDownloadRequest(sessionContext, request.getStream(), resultantPaths, olrSessionInfo,
                    () -> {
                        synchronized (sessionContext.getLOCK()) {
                            operation.setStarted();
                            sessionContext.setDownloadStarted(true);
                        }
                    },
                    outputType, zipComment, DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                    request.getOptions(), requestId);
            operation.setRequest(downloadRequest);
            sessionContext.getOperations().put(operation.getId(), operation);
            sessionContext.setLastDownloadOperationId(operation.getId()).setDownloadStarted(false).setRunningOperation(true);
        }
        try {
            doDownload(sessionContext, olrSessionInfo, downloadRequest);
            synchronized (sessionContext.getLOCK()) {
                operation.setSucceeded();
            }
        } catch (Throwable t) {
            reportOperationFailure(operation, sessionContext, FlrUtils.getReasonTextByErrorCode(t));
            throw new ItemRecoveryServiceException(t);
        } finally {
            synchronized (sessionContext.getLOCK()) {
                sessionContext.setRunningOperation(false);
            }
            closeIfPending(sessionContext, BasicAccountInfo.create());
        }
    }
}
