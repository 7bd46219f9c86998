/*
 * Shared base for support bundle operations, holding Spring-injected services and helpers that
 * subclasses combine. The helpers roll back an unfinished bundle, register a progress-tracked
 * operation keyed by the bundle's id, build a named lock owner, and take a shared or exclusive
 * lock on the bundle. The lock helpers pass each result through LockUtils.assertLocked before
 * handing it to the caller.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base object providing support bundle related operations fields.
 */
public class AbstractSupportBundleOperation {
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected SupportBundleService supportBundleService;

    @Autowired
    protected SupportService supportService;

    @Autowired
    protected GenericResolver gr;

    /**
     * A bundle that already has a filename is set back to READY and kept. A bundle with no file
     * yet has its record removed and flushed right away.
     */
    protected void cancelSupportBundle(SupportBundle sb) throws SupportBundleServiceException {
        if (sb.getFilename() != null) {
            supportBundleService.updateState(sb, SupportBundle.STATE.READY);
        } else {
            gr.removeAndFlush(sb);
        }
    }

    /**
     * The listener tracks progress from 0 to 100 and its callback does nothing. The operation is
     * registered with registerUnique under the bundle's id, and a DuplicateOperationException from
     * that call passes to the caller.
     */
    protected Operation registerOperation(SupportBundle sb) throws DuplicateOperationException {
        ProgressListener pl = ProgressListener.create(0, 100, progress -> {});
        Operation operation = new Operation(Lang.get("services.support.operation.create"), pl);
        operationService.registerUnique(InventoryTypeService.toVid(sb), operation);
        return operation;
    }

    /**
     * Requests an exclusive lock on the bundle for the given owner and reason, and returns the
     * result once LockUtils.assertLocked has checked it.
     */
    protected LockResult lockExclusively(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.exclusive(sb, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    /**
     * Same as lockExclusively, but requests a shared lock.
     */
    protected LockResult lockShared(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.shared(sb, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }
    
    /**
     * The owner name is a localized message with the action name inserted.
     */
    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.support.lock.owner.base", actionName));
    }
}
