package com.company.product.services.transporter.core.integration;

import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the transporter integrations.
 */
public abstract class AbstractTransporterServiceIntegration implements TransporterServiceIntegration {

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    private LockService repositoryLockService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * An upgrade can start when the product is able to install a new version on the transporter.
     */
    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return request.getTransporterHost().canBeUpgraded();
    }

    /**
     * Integrations that manage no VM agents have none on any host.
     */
    @Override
    public TransporterHost getVmAgentOnHost(String hostname) throws TransporterServiceIntegrationException {
        return null;
    }

    /**
     * Runs an operation that takes the transporter down for a while (an upgrade, a repair) with
     * the repositories assigned to it locked exclusively, so no job writes to them meanwhile. The
     * locks are released whatever the outcome.
     */
    protected void runRepoAwareOperation(TransporterHost th, LockingConstants.LOCK_REASON reason, ExecuteClosure operation) throws Exception {
        LockContainer locks = null;
        try {
            List<BackupRepository> repositories = backupRepositoryService.getAssignedRepositories(th);
            if (!repositories.isEmpty()) {
                LockOwner owner = LockOwner.create(Lang.get("services.transporter.lock.repository", th.getName()));
                List<LockRequest> requests = new ArrayList<>(repositories.size());
                for (BackupRepository repository : repositories) {
                    requests.add(LockRequest.exclusive(repository, owner, true, reason));
                }
                locks = LockUtils.assertLocked(repositoryLockService.lock(requests, null));
            }
            operation.execute();
        } finally {
            if (locks != null) {
                repositoryLockService.unlock(locks);
            }
        }
    }
}
