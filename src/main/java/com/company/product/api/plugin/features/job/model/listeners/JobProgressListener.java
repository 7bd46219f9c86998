package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import java.util.Set;

public interface JobProgressListener {
	boolean report(JobStateInfo raw);

	JobStateInfo getLastReport();

	void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource);

}
