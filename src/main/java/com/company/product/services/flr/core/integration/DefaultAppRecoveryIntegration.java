package com.company.product.services.flr.core.integration;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Recovery of files and folders; it serves every application type without an item recovery of its own, file system recovery (NONE) first of all. Files have no application database.
 */
@Component
public class DefaultAppRecoveryIntegration extends AbstractAppRecoveryIntegration {

    public DefaultAppRecoveryIntegration() {
        super("services.flr.recovery.type.file", List.of());
    }
}
