/*
 * Contract that an integration implements so that the volatile objects it owns can be removed,
 * matched to a parent request bean and reconciled against their target.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

public interface VolatileObjectServiceIntegration
{
    enum RECONCILIATION
    {
        /** Reconciliation isn't supported for this object. */
        UNSUPPORTED,
        UNDECIDED,
        KEEP_TARGET,
        NO_TARGET,
        STALE_TARGET
    }

    void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException;

    boolean isParentOf(Identifiable requestBean, VolatileObject volatileObject);

    /**
     * Returns UNSUPPORTED without looking at vo, so an integration gets any of the other verdicts
     * only by overriding this method.
     */
    default RECONCILIATION reconcile(VolatileObject vo) throws VolatileObjectServiceException
    {
        return RECONCILIATION.UNSUPPORTED;
    }
}
