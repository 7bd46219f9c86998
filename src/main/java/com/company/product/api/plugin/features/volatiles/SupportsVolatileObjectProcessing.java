package com.company.product.api.plugin.features.volatiles;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A plugin that removes the volatile objects (temporary snapshots and the like) that its jobs
 * left behind.
 */
public interface SupportsVolatileObjectProcessing {

	void remove(RemoveVolatileObjectRequest request) throws GenericException;
}
