package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CloseJobRequest {
	private Job job;
	private Object jobSessionListener;
	private JobCustomStateListener customStateListener;
	private JobStopListener stopListener;
	private JobVolatileObjectListener jobVolatileObjectListener;
	private PluginEventListener jobEventListener;
}
