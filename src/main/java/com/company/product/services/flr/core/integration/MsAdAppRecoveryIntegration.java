package com.company.product.services.flr.core.integration;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Recovery of Active Directory objects from the directory database (ntds.dit) of a backup.
 */
@Component
public class MsAdAppRecoveryIntegration extends AbstractAppRecoveryIntegration {

    public MsAdAppRecoveryIntegration() {
        super("services.flr.recovery.type.msad", List.of("dit"));
    }
}
