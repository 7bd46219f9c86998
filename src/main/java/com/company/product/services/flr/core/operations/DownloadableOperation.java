package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * A recovery operation that downloads items of its session to the Director before it hands them
 * on.
 */
public interface DownloadableOperation<T extends AbstractSessionContext<T, S>, S extends Session> {
}
