package com.company.product.services.backup.object.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations that account a backup object reported by a repository or a tape in the
 * product database.
 */
public abstract class AbstractCreateOrUpdateBackupObjectOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
}
