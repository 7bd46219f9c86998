package com.company.product.services.flr.core.integration;

/**
 * Exchange item recovery.
 */
public interface ExchangeRecoveryIntegration {

    /**
     * The importance of an Exchange item.
     */
    enum IMPORTANCE {
        LOW,
        NORMAL,
        HIGH
    }
}
