package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExecuteJobRequest {
	private Job job;
	private JobProgressListener jobProgressListener;
	private JobCustomStateListener customStateListener;
	private JobStopListener jobStopListener;
	private JobVolatileObjectListener jobVolatileObjectListener;
	private PluginEventListener jobEventListener;
	private PluginLockService lockService;
	private Object jobSessionListener;
	private QuiescingService quiescingService;
	private JobSavepointMetadataListener jobSavepointMetadataListener;
}
