package com.company.product.services.flr.core.integration;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Recovery of Exchange items from the mailbox databases (.edb) of a backup.
 */
@Component
public class ExchangeAppRecoveryIntegration extends AbstractAppRecoveryIntegration {

    public ExchangeAppRecoveryIntegration() {
        super("services.flr.recovery.type.exchange", List.of("edb"));
    }
}
