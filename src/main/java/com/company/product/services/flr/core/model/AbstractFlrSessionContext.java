package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.flr.FlrSession;

/**
 * Base of the contexts of recovery sessions that run on a file level recovery session of the
 * plugin.
 */
public abstract class AbstractFlrSessionContext<T extends AbstractFlrSessionContext<T>> extends AbstractSessionContext<T, FlrSession> {
}
