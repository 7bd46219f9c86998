package com.company.product.hypervisors.shared.exception;

import com.company.product.constants.CommonConstants;

/**
 * The discovery waits for the user to confirm the use of a transporter; it counts the hosts that
 * wait for the same confirmation.
 */
public class TransporterConfirmationException extends Exception {

    private final CommonConstants.CONFIRM_REASON confirmReason;
    private int hostCount = 1;

    public TransporterConfirmationException(CommonConstants.CONFIRM_REASON confirmReason) {
        super(String.valueOf(confirmReason));
        this.confirmReason = confirmReason;
    }

    public CommonConstants.CONFIRM_REASON getConfirmReason() {
        return confirmReason;
    }

    public int getHostCount() {
        return hostCount;
    }

    /**
     * Counts one more host waiting for the same confirmation.
     */
    public void increaseHostCount() {
        hostCount++;
    }
}
