package com.company.product.api.services.tape.cartridge;

/**
 * Thrown by {@link TapeCartridgeManagement} when a cartridge operation fails.
 */
public class TapeCartridgeManagementException extends Exception {

    public TapeCartridgeManagementException(Throwable cause) {
        super(cause);
    }
}
