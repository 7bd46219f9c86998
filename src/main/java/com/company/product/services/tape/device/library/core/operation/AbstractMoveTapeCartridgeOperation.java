package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.device.library.core.call.AbstractTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.concurrent.Callable;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Base of the operations that move a cartridge inside a tape library (load, unload, change
 * slot).
 */
public abstract class AbstractMoveTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    protected boolean isStopped(StopListener stopListener) {
        return stopListener != null && stopListener.isStopped();
    }

    protected String getStoppedReason(StopListener stopListener) {
        return stopListener instanceof DefaultStopListener ? ((DefaultStopListener) stopListener).getFirstStoppedReason() : "";
    }

    /**
     * Runs one move of the library's changer and logs it. A stop asked for before the move
     * starts ends the operation; once the changer moves, the move is let finish.
     *
     * @param actionName the localized name of the move, for the log
     * @param moveCall   the plugin call that moves the cartridge
     * @return what the plugin call returned
     */
    protected <T> T move(String actionName, TapeLibrary library, TapeLibraryCartridgeContainer from,
            TapeLibraryCartridgeContainer to, TapeCartridge cartridge, AbstractTapeLibraryRequest request,
            Callable<T> moveCall) throws Throwable {
        if (isStopped(request.getStopListener())) {
            throw new StoppedTapeOperationException(getStoppedReason(request.getStopListener()));
        }
        DateTime start = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(prefixedBy(library, from, to, cartridge), "services.tape.cartridge.move.starts", actionName);
        T response = moveCall.call();
        alerter.l7info(prefixedBy(library, from, to, cartridge), "services.tape.cartridge.move.finished", actionName,
                Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(response));
        return response;
    }
}
