package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * The services that operations on jobs share.
 */
public abstract class AbstractJobManagementOperation {

    /** The owner recorded on locks that job operations take. */
    protected static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create(Lang.get("services.job.lock.default"));

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Lazy
    protected SavepointService savepointService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    @Lazy
    protected JobService jobService;
}
