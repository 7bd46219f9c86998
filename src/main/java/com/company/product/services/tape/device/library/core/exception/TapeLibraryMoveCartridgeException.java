package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;

/**
 * Moving a cartridge inside a tape library failed. The message is the alert text worked out for
 * the failure, and the alarm the event raised for it, if any.
 */
public class TapeLibraryMoveCartridgeException extends TapeLibraryServiceException {

    private final transient BasicEvent alarm;

    public TapeLibraryMoveCartridgeException(Throwable cause, String alert, BasicEvent alarm) {
        super(alert, cause);
        this.alarm = alarm;
    }

    public BasicEvent getAlarm() {
        return alarm;
    }
}
