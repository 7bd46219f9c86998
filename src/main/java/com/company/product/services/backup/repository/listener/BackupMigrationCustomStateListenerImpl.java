package com.company.product.services.backup.repository.listener;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

/**
 * Keeps the custom state that the plugin reports while migrating a savepoint in the migration
 * context, so that a retry can hand it back to the plugin.
 */
public class BackupMigrationCustomStateListenerImpl implements JobCustomStateListener {
    private final Alerter alerter;
    private final RunAsService runAsService;
    private final GenericResolver gr;
    private final BackupRepository repository;
    private final Savepoint savepoint;
    private final AccountInfo accountInfo;
    private final RepositoryMigrationContext context;

    public BackupMigrationCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, BackupRepository repository,
                                                  Savepoint savepoint, AccountInfo accountInfo, RepositoryMigrationContext context) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.repository = repository;
        this.savepoint = savepoint;
        this.accountInfo = accountInfo;
        this.context = context;
    }

    @Override
    public void report(byte[] bytes) {
        runAsService.runAsNoException(() -> {
            context.setCustomState(bytes);
            alerter.l7debug("services.backup.migration.custom.state", repository.getName(), savepoint.getUuid(),
                    bytes == null ? 0 : bytes.length);
        }, accountInfo);
    }
}
