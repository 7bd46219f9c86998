package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the tenant operations: the resolver, the multitenancy alerter, locking of tenants and
 * the queueing of background tasks.
 */
public abstract class AbstractTenantOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    /**
     * Queues the closure as a task of the current user; the task name is a language key.
     */
    protected void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.mt.lock.owner.base", actionName));
    }

    /**
     * Locks the tenant exclusively. A lock that is not granted throws LockServiceException naming
     * what blocks it.
     */
    protected LockResult lockExclusively(Tenant tenant, LockOwner owner, LockingConstants.LOCK_REASON reason) throws Exception {
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(tenant, owner, reason)));
    }
}
