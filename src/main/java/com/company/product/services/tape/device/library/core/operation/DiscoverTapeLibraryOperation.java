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
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;

/**
 * Discovers one tape library: its slots and the cartridges in them. A FULL discovery scans every
 * cartridge, an AUTO one only what changed. A detached library is skipped unless the request
 * says otherwise.
 */
@Component
public class DiscoverTapeLibraryOperation extends AbstractTapeLibraryOperation {

    public void run(DiscoverTapeLibraryRequest request) throws TapeLibraryServiceException {
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        if (!request.isIgnoreDetached() && Boolean.FALSE.equals(library.getStateInfo().getAttached())) {
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.discover.skip.detached", library.toShortString());
            return;
        }
        boolean isFullDiscover = DiscoverTapeLibraryRequest.TYPE.FULL == request.getType();
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeLibraryOperationService.lockExclusive(library,
                        tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.discover.lock.owner")),
                        LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE));
            }
            tapeLibraryService.setStatus(library, StateInfo.STATUS.UPDATING);
            ProgressListener progressListener = request.getProgressListener() != null ? request.getProgressListener()
                    : getProgressListener();
            discoverTapeLibrary(library, isFullDiscover, progressListener);
            tapeLibraryService.setState(library, Stateful.STATE.OK);
        } catch (Throwable t) {
            ErrorInfoResponse errorInfo = getErrorInfo(t, request.getJob(), library, null, null, null, ErrorInfoRequest.ACTION.REFRESH);
            if (shouldBeFailedOnDiscovery(t, isFullDiscover)) {
                createAlert(library, StateInfo.CHANGE_STATUS.NONE, errorInfo.getAlert());
                tapeLibraryService.setState(library, Stateful.STATE.ERROR);
            }
            throw new TapeLibraryServiceException(errorInfo.getAlert(), t);
        } finally {
            tapeLibraryService.setStatus(library, StateInfo.STATUS.NONE);
            lockService.unlock(locks);
        }
    }
}
