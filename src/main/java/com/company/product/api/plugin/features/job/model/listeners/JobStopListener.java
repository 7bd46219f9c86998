package com.company.product.api.plugin.features.job.model.listeners;

public interface JobStopListener {
	boolean isStopped();

}
