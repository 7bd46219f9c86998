package com.company.product.hypervisors.hyperv.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How waiting for the integration services of a started VM ended.
 */
@Getter
@AllArgsConstructor
public class WaitForIntegrationToolsAvailableResponse {

    /**
     * AVAILABLE: the integration services answer. STOPPED: the wait was stopped. OS_BOOTED: the
     * guest booted but its integration services never answered. OS_BOOT_TIMEOUT: the guest did
     * not boot in time.
     */
    public enum RESULT {
        AVAILABLE,
        STOPPED,
        OS_BOOTED,
        OS_BOOT_TIMEOUT
    }

    private final RESULT result;
}
