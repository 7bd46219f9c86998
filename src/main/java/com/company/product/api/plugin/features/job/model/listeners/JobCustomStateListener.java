package com.company.product.api.plugin.features.job.model.listeners;

public interface JobCustomStateListener {
	void report(byte[] bytes);

}
