package com.company.product.services.flr.core.integration;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Recovery of Microsoft SQL Server objects from the primary (.mdf) and secondary (.ndf) data files of a backup.
 */
@Component
public class MsSqlAppRecoveryIntegration extends AbstractAppRecoveryIntegration {

    public MsSqlAppRecoveryIntegration() {
        super("services.flr.recovery.type.mssql", List.of("mdf", "ndf"));
    }
}
