package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;

public interface JobVolatileObjectListener {
	boolean reportCreation(ReportCreationRequest request);

	boolean reportRemoval(ReportRemovalRequest request);

}
