package com.company.product.services.indexing.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * File indexing side of the tenant lifecycle. The folder of the file indexes (one per tenant) is
 * registered when the master tenant is enabled. When a tenant comes up after a restart or an
 * import, the indexes that were still being collected are dropped: the runs that wrote them ended
 * with the product. The indexes of a destroyed tenant are removed with it.
 */
@Service
public class FileIndexingEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            storageFolderService.register(FileIndexingService.INDEXING_FOLDER, true, false);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isStartup() && !request.isImport()) {
            return;
        }
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                File temp = new File(storageFolderService.getFolder(FileIndexingService.INDEXING_FOLDER), FileIndexingService.TEMP_FOLDER);
                if (temp.isDirectory()) {
                    FileUtils.cleanDirectory(temp);
                    alerter.l7info("services.file.indexing.temp.cleaned", temp.getAbsolutePath());
                }
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
        if (!request.isDestroy()) {
            return;
        }
        try {
            FileUtils.deleteQuietly(storageFolderService.getFolder(FileIndexingService.INDEXING_FOLDER, request.getTid()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
