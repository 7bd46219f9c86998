package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;

/**
 * Detaches a tape library: the plugin lets it go, its cartridges are updated, and it is marked
 * detached with the request's reason.
 */
@Component
public class DetachTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(DetachTapeLibraryRequest request) throws TapeLibraryServiceException {
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeLibraryOperationService.lockExclusive(library,
                        tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.detach.lock.owner")),
                        LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE));
            }
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.starts", library.toShortString());
            try {
                detachTapeLibrary(library, request.getProgressListener());
            } catch (Throwable t) {
                // The library is marked detached even when its transporter cannot be reached.
                alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.failed", t.getMessage());
            }
            tapeLibraryService.setAttached(library, false, request.getDetachReason());
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.finished", library.toShortString());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }
}
