package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives the sessions that a plugin job opens and closes on behalf of a job object (mount,
 * flash boot or recovery sessions), so that the ones still open when the plugin call ends can be
 * found and closed. Each report is logged under the account given at construction, against the
 * job object as it is stored now.
 */
public class JobSessionListenerImpl {
	private final Alerter alerter;
	private final RunAsService runAsService;
	private final GenericResolver gr;
	private final SourceObject sourceObject;
	private final AccountInfo accountInfo;

	// identifiers of the sessions opened and not closed yet, in opening order
	private final Set<String> openSessions = new LinkedHashSet<>();

	public JobSessionListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject sourceObject,
			AccountInfo accountInfo) {
		this.alerter = alerter;
		this.runAsService = runAsService;
		this.gr = gr;
		this.sourceObject = sourceObject;
		this.accountInfo = accountInfo;
	}

	/**
	 * Records a session that the plugin opened. A blank identifier is ignored.
	 */
	public void reportSessionOpened(String sessionId) {
		if (sessionId == null || sessionId.isBlank()) {
			return;
		}
		synchronized (this.openSessions) {
			this.openSessions.add(sessionId);
		}
		log("Session {} opened for job object {}", sessionId);
	}

	/**
	 * Forgets a session that the plugin closed. Returns false when the session was not known as open.
	 */
	public boolean reportSessionClosed(String sessionId) {
		boolean removed;
		synchronized (this.openSessions) {
			removed = this.openSessions.remove(sessionId);
		}
		if (removed) {
			log("Session {} closed for job object {}", sessionId);
		}
		return removed;
	}

	/**
	 * @return A snapshot of the sessions still open, in the order they were opened.
	 */
	public List<String> getOpenSessions() {
		synchronized (this.openSessions) {
			return new ArrayList<>(this.openSessions);
		}
	}

	public SourceObject getSourceObject() {
		return this.sourceObject;
	}

	private void log(String message, String sessionId) {
		this.runAsService.runAsNoException(() -> {
			try {
				String[] sourceVid = new String[1];
				if (this.sourceObject != null) {
					this.gr.read(() -> sourceVid[0] = this.gr.reattach(this.sourceObject).getSourceVid());
				}
				this.alerter.info(message, sessionId, sourceVid[0]);
			} catch (Exception e) {
				this.alerter.error(e);
			}
		}, this.accountInfo);
	}
}
