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
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;

/**
 * Attaches a tape library again: the plugin attaches it, its slots are reconciled and its
 * cartridges discovered, then it is marked attached. A failure leaves an alert and the ERROR
 * state on the library.
 */
@Component
public class AttachTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(AttachTapeLibraryRequest request) throws TapeLibraryServiceException {
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeLibraryOperationService.lockExclusive(library,
                        tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.attach.lock.owner")),
                        LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE));
            }
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.starts", library.toShortString());
            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            ProgressListener progressListener = request.getProgressListener() != null ? request.getProgressListener()
                    : getProgressListener();
            attachTapeLibrary(library, progressListener, false);
            tapeLibraryService.updateAfterAttachSuccessfully(library);
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.attach.finished", library.toShortString());
        } catch (Throwable t) {
            ErrorInfoResponse errorInfo = getErrorInfo(t, request.getJob(), library, null, null, null, ErrorInfoRequest.ACTION.ATTACH);
            createAlert(library, StateInfo.CHANGE_STATUS.NONE, errorInfo.getAlert());
            tapeLibraryService.setState(library, Stateful.STATE.ERROR);
            throw new TapeLibraryServiceException(errorInfo.getAlert(), t);
        } finally {
            tapeLibraryService.setStatus(library, StateInfo.STATUS.NONE);
            lockService.unlock(locks);
        }
    }
}
