package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

/**
 * Stores the custom state that a plugin job reports on the job object it runs for, so a later run
 * or a cleanup can hand it back to the plugin. Each report runs under the account given at
 * construction and replaces the state stored before.
 */
public class JobCustomStateListenerImpl implements JobCustomStateListener {
	private final Alerter alerter;
	private final RunAsService runAsService;
	private final GenericResolver gr;
	private final SourceObject sourceObject;
	private final AccountInfo accountInfo;

	public JobCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject sourceObject,
			AccountInfo accountInfo) {
		this.alerter = alerter;
		this.runAsService = runAsService;
		this.gr = gr;
		this.sourceObject = sourceObject;
		this.accountInfo = accountInfo;
	}

	@Override
	public void report(byte[] bytes) {
		this.runAsService.runAsNoException(() -> {
			try {
				this.gr.write(() -> {
					SourceObject localSourceObject = this.gr.reattach(this.sourceObject);
					localSourceObject.setCustomState(bytes);
					this.gr.save(localSourceObject);
				});
			} catch (Exception e) {
				this.alerter.error(e);
			}
		}, this.accountInfo);
	}
}
