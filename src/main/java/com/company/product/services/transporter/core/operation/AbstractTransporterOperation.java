package com.company.product.services.transporter.core.operation;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the transporter operations: resolver, alerter, locking, and the integration that
 * manages a transporter.
 */
public abstract class AbstractTransporterOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected BrandingResolver brandingResolver;


    protected static LockOwner toLockOwner(String name) {
        return LockOwner.create(name);
    }

    /**
     * The integration that manages the transporter, by its type.
     */
    protected TransporterServiceIntegration getIntegration(TransporterHost th) {
        return transporterService.getIntegration(th);
    }

    /**
     * Locks the transporter exclusively, together with what the lock service ties to it. A lock
     * that is not granted throws LockServiceException naming what blocks it.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON reason) throws Exception {
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(th, owner, reason)));
    }

    /**
     * Locks the transporter record alone, by its type and id, exclusively for this thread. A lock
     * that is not granted throws LockServiceException.
     */
    protected LockResult lockObjectOnlyExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON reason) throws Exception {
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(
                InventoryTypeService.getTypeInfoFromInstance(th).getType(), th.getId(), owner, true, reason)));
    }

    /**
     * Powers on a transporter VM that a job or session just locked.
     */
    protected void handleAfterLock(TransporterHost th) throws TransporterServiceException {
        transporterService.powerOnTransporter(th);
    }
}
