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
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;

/**
 * Removes a tape library from the product: the plugin lets it go, then the library and what it
 * holds are removed; its cartridges stay known, offline.
 */
@Component
public class RemoveTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(RemoveTapeLibraryRequest request) throws TapeLibraryServiceException {
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeLibraryOperationService.lockExclusive(library,
                        tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.remove.lock.owner")),
                        LockingConstants.LOCK_REASON.DELETE_TAPE_DEVICE));
            }
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.remove.starts", library.toShortString());
            try {
                detachTapeLibrary(library, request.getProgressListener());
            } catch (Throwable t) {
                // A library whose transporter is gone can still be removed.
                alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.failed", t.getMessage());
            }
            tapeLibraryPluginService.removeService(library.getId());
            tapeLibraryService.remove(library);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }
}
