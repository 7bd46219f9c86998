package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens disk mount sessions: the session context is stored and the disks of the savepoint are
 * prepared, at once or in a queued task. The returned operation id leads to the prepared disks.
 */
@Component
public class DiskMountSessionOpenOperation extends AbstractItemRecoveryOperation<DiskMountSessionContext, FlrSession> {

    @Autowired
    private DiskMountSessionService diskMountSessionService;

    public OpenResponse run(final VirtualMountRequest request) throws RtsItemRecoveryException {
        final String sessionUuid = UUID.randomUUID().toString();
        final DiskMountSessionContext context = new DiskMountSessionContext(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setTargetType(request.getType())
                .setHvType(request.getHvType())
                .setTargetId(request.getId())
                .setMalwareScanSession(request.isMalwareScanSession());

        final int timeout = 10;
        alerter.l7info("services.rts.creating.session", sessionUuid, timeout, request.toString());
        setupSavepointInfo(request.getSpId(), request.getSpEncryptionPasswordId(), context);

        // The operation is registered before the prepare starts, so its id can be looked up at once.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);
        final ItemProgressListener progressListener = (total, completed) -> operation.setProgress(completed).setFound(total);

        // The stored context is kept while disks are being prepared or a recovery runs, and the
        // session is closed once the entry is removed.
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, context, timeout,
                new EphemeralCallback() {
                    @Override
                    public boolean shouldProlong(final Object object) {
                        synchronized (context.getLOCK()) {
                            return context.isRecoveryInProgress()
                                    || context.getState() == AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING;
                        }
                    }

                    @Override
                    public void onAfterRemove(final Object object) {
                        try {
                            diskMountSessionService.closeSession((DiskMountSessionContext) object);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
        );

        if (request.isAsync()) {
            // Failures of the queued prepare reach the caller only through the operation.
            taskExecutorService.queue(Lang.get("services.rts.diskmount.open.task"), BasicAccountInfo.create(),
                    factory -> {
                        try {
                            diskMountSessionService.prepareDisks(context, operation, progressListener);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    });
        } else {
            try {
                diskMountSessionService.prepareDisks(context, operation, progressListener);
            } catch (Throwable t) {
                throw new RtsItemRecoveryException(t);
            }
        }
        return new OpenResponse(sessionUuid, operation.getId());
    }
}
