package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.ScanServerServiceException;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse;
import com.company.product.services.ransomware.scanserver.core.call.RegisterScanServerResponse.REASON;
import com.company.product.services.ransomware.scanserver.core.call.UnRegisterScanServerRequest;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail.AGENT_STATE;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerSessionDetail;
import com.company.product.services.ransomware.scanserver.core.model.ScanServer;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scan server registration API.
 * <p>
 * Admits scan sessions up to capacity via {@link #registerScanServer},
 * runs the bounded retry loop via
 * {@link #registerScanServerWithRetries}, and tears the session back
 * down via {@link #unregisterScanServer} &mdash; including the
 * agent-reuse path that keeps the agent installed
 * once the release verification confirms a leftover-free host.
 *
 * <pre>
 *   (register)    registerScanServer / registerScanServerWithRetries
 *   (unregister)  unregisterScanServer
 * </pre>
 *
 * Helpers — {@code logError}, the holder-detail factories
 * ({@code getOrCreateScanServerHolderDetail}, {@code initializeScanServerHolderDetail}),
 * {@code evaluateAgentState}, and {@code finishKeptRelease} — are
 * private to this class.
 */
@Component("RegisterScanServerOperation")
public class RegisterScanServerOperation extends AbstractScanServerOperation {

	@Autowired
	private CloseScanServerAgentOperation   closeOperation;

	@Autowired
	private AcquireScanServerAgentOperation acquireOperation;

	/**
	 * Keep trying to get a scan server agent locked with a timeout.
	 * <p>
	 * Bounded by five minutes.
	 * Exceeded workload and a stop request end the retries.
	 *
	 * @param scanServerId the scan server
	 * @param scanSessionUuid if given, used as the session uuid
	 * @param savepoints list of savepoints to scan
	 * @param stopListener an optional stop listener to order to stop
	 * @return the registration result
	 * @throws ScanServerServiceException generic error
	 */
	public RegisterScanServerResponse registerScanServerWithRetries(Long scanServerId, String scanSessionUuid, List<Savepoint> savepoints, StopListener stopListener) throws ScanServerServiceException {
		// The same request is sent on every attempt. A null session uuid therefore gets a new
		// random uuid on each attempt.
		RegisterScanServerRequest registerRequest = new RegisterScanServerRequest().setScanServerId(scanServerId).setScanSessionUuid(scanSessionUuid).setSavePointsToScan(savepoints);
		// retry until the timeout
		long                      timeout = System.currentTimeMillis() + ScanServerServiceConstants.REGISTER_SCAN_SERVER_TIMEOUT;
		// The deadline is 300000 ms, five minutes from entry. An attempt that starts just before
		// it still runs to completion.
		while (System.currentTimeMillis() < timeout) {
			// Each attempt waits on the registry lock, so it can block behind other registrations
			// and unregistrations.
			RegisterScanServerResponse response = registerScanServer(registerRequest);
			
			// if we got a successful registration then we return
			if (response.isSuccess()) return response;

			// if we exceed scanner's load factor, then we break here as well
			if (REASON.EXCEED_WORKLOAD.equals(response.getReason())) return response;
			
			// if we are in a stopped state then we break here as well
			if (stopListener != null && stopListener.isStopped()) {
				return response;
			}

			// wait five seconds and try again
			try {
				// With 5 s between attempts, about 60 attempts fit in the five minutes.
				Thread.sleep(ScanServerServiceConstants.REGISTER_SCAN_SERVER_SLEEP_TIME);
			} catch (InterruptedException e) {
				// An interrupt ends the retries. The flag is restored and the last response is
				// returned.
				Thread.currentThread().interrupt();
				alerter.error(e);
				return response;
			}
		}
		// Reached only at the deadline. The returned failure carries no reason.
		alerter.error(Lang.get("services.scanserver.register.timeout"));
		return new RegisterScanServerResponse().setSuccess(false);
	}

	/**
	 * evaluateAgentState always sets the reason when it fails, so it is one of the three cases
	 * below.
	 */
	private void logError(REASON reason) {
		String message = "";
		switch (reason) {
			case INSTALL_AGENT:
				message = "services.scanserver.register.install.agent.progress";
				break;
			case UNINSTALL_AGENT:
				message = "services.scanserver.register.uninstall.agent.progress";
				break;
			case EXCEED_WORKLOAD:
				message = "services.scanserver.register.exceed.workload";
				break;
		}
		alerter.error(Lang.get(message));
		
	}
	
	/** One-shot scan server registration
	 * @throws ScanServerServiceException */
	private RegisterScanServerResponse registerScanServer(RegisterScanServerRequest request) throws ScanServerServiceException {

		// ensure that we do not have other session trying to do the same.
		// if a registration is already in progress, it will wait until moving on.
		synchronized (ScanServerHolderRegistry.LOCK) {
			// The whole registration runs under the registry lock, so the capacity check and the
			// session insert are one step. Otherwise two callers could both take the last free
			// slot.
			final Long                    scanServerId      = request.getScanServerId();
			final ScanServerHolderDetail  holderDetail      = getOrCreateScanServerHolderDetail(scanServerId);
			// A success here may already have set the state to INSTALL, in which case this caller
			// is reported as the agent establisher.
			final RegisterScanServerResponse response       = evaluateAgentState(holderDetail, true);
			if (!response.isSuccess()) return response;
			
			// get details as needed
			String                        scanSessionUuid   = request.getScanSessionUuid();
			// A caller-supplied uuid is used as the map key as is. Reusing one that is still
			// registered replaces that session instead of adding one.
			if (scanSessionUuid==null) scanSessionUuid = UUID.randomUUID().toString(); 
			// Savepoints must be non-null, since their size is logged below.
			final List<Savepoint>         savepoints        = request.getSavePointsToScan();

			// initialize a new session
			final ScanServerSessionDetail sessionDetail = new ScanServerSessionDetail().setUuid(scanSessionUuid).setOriginalSavepoints(savepoints).setScanningSavepoints(new ArrayList<>()).setScannedSavepoints(new ArrayList<>());
			
			// hold on to it!
			holderDetail.getSessionDetailMap().put(scanSessionUuid, sessionDetail);
			
			// log it
			alerter.l7info("services.scanserver.register.success", scanServerId, holderDetail.getSessionDetailMap().size(), savepoints.size());
			
			// Read only for logging. Admission was decided by getAvailableWorkload in
			// evaluateAgentState.
			int maxWorkload = holderDetail.getMaxWorkload();
			alerter.l7info("services.scanserver.register.session.info",scanServerId, scanSessionUuid, savepoints.size(), maxWorkload );
			
	
			// Keeps the establisher flag that evaluateAgentState put on this response.
			return response.setSuccess(true).setSessionUuid(scanSessionUuid);
		}
	}

	/**
	 * Register a connectivity-test lease — no savepoints and no workload check.
	 * Reuses the normal agent state evaluation via {@link #evaluateAgentState} and just
	 * mints a session uuid so {@link #unregisterScanServer} treats it uniformly.
	 */
	RegisterScanServerResponse registerTestConnectionLease(final Long scanServerId) throws ScanServerServiceException {
		// No workload check, so leases can be admitted past maxWorkload. Each lease holds a
		// session entry and keeps the agent up until it is unregistered with the returned uuid.
		synchronized(ScanServerHolderRegistry.LOCK) {
			final ScanServerHolderDetail   holderDetail = getOrCreateScanServerHolderDetail(scanServerId);
			final RegisterScanServerResponse response   = evaluateAgentState(holderDetail, false);
			if (!response.isSuccess()) return response;

			final String uuid = UUID.randomUUID().toString();
			holderDetail.getSessionDetailMap().put(uuid,
					new ScanServerSessionDetail().setUuid(uuid).setOriginalSavepoints(new ArrayList<>())
							.setScanningSavepoints(new ArrayList<>()).setScannedSavepoints(new ArrayList<>()));

			return response.setSessionUuid(uuid);
		}
	}

	/**
	 * Get the holder detail or create/initialize it when necessary
	 */
	private ScanServerHolderDetail getOrCreateScanServerHolderDetail(Long scanServerId) throws ScanServerServiceException {
		// Callers must hold the registry lock, because the lookup and the insert in
		// initializeScanServerHolderDetail are separate steps.
		ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
		return holderDetail!=null?holderDetail:initializeScanServerHolderDetail(scanServerId);
	}

	/**
	 * Check that the scan server is in a proper state for the next operation.
	 * @param checkWorkload {@code true} when called for a real scan registration:
	 *        require free workload and report {@code EXCEED_WORKLOAD} when saturated.
	 *        When {@code false} the call is a test-connection lease: the workload is not
	 *        consulted, but the install/uninstall-state guards still hold.
	 */
	private RegisterScanServerResponse evaluateAgentState(ScanServerHolderDetail holderDetail, boolean checkWorkload) {
		RegisterScanServerResponse response = new RegisterScanServerResponse();
		boolean success  = true;
		REASON  reason   = null;
		AGENT_STATE     agentState = holderDetail.getAgentState();
		// INSTALL and UNINSTALL reject every registration, test leases included.
		if (AGENT_STATE.INSTALL.equals(agentState)) {
			success = false;
			reason  = REASON.INSTALL_AGENT;
		} else if (AGENT_STATE.UNINSTALL.equals(agentState)) {
			success = false;
			reason  = REASON.UNINSTALL_AGENT;
		} else if (checkWorkload && holderDetail.getAvailableWorkload()<1) {
			success = false;
			reason  = REASON.EXCEED_WORKLOAD;
		}

		// in the event of an unsuccessful request, log it, and forward the result
		if (!success) {
			logError(reason);
			return response.setSuccess(false).setReason(reason);
		}

		// An empty session map also counts, so a kept agent (COMPLETE, uuid still set) makes the
		// next registration the establisher. Setting INSTALL then rejects concurrent registrations
		// with INSTALL_AGENT until the state moves on.
		boolean firstScan = false;
		// if we have no sessions or no agent session, this one establishes the agent: we will install!
		if (holderDetail.getSessionDetailMap().isEmpty() || holderDetail.getAgentSessionUuid()==null) {
			firstScan = true;
			holderDetail.setAgentState(AGENT_STATE.INSTALL);
		}
		return response.setSuccess(true).setAgentEstablisher(firstScan);
	}

	/**
	 * One-time initialization of the holder detail.
	 */
	private ScanServerHolderDetail initializeScanServerHolderDetail(Long scanServerId) throws ScanServerServiceException {
		// if not already initialized, pull the scan server
		ScanServer scanServer = getScanServer(scanServerId);

		// initialize the holder as needed
		ScanServerHolderDetail holderDetail = new ScanServerHolderDetail().setMaxWorkload(scanServer.getLoadFactor()).setAgentState(AGENT_STATE.NONE).setSessionDetailMap(new HashMap<>());
		
		// hold on to it!
		getScanServerRunningMap().put(scanServerId, holderDetail);
		
		// maxWorkload was read once from the load factor. It stays fixed until the holder is
		// removed from the running map.
		return holderDetail;
	}

	/**
	 * Complete the details associated with a scan server registration and close the scan server if necessary
	 */
	public void unregisterScanServer(UnRegisterScanServerRequest request) {
		
		// we registered, proceed with unregistration
		if (request.isRegister()) {
			final Long          scanServerId   = request.getScanServerId();
			// agent reuse requires both the request flag and agent retention to be enabled
			final boolean       retain         = request.isKeepAgentSession() && acquireOperation.isAgentRetentionEnabled();
			// filled inside the lock with the holder whose release must be verified.
			ScanServerHolderDetail verifyHolder  = null;
			String                 verifyUuid    = null;
			// filled inside the lock when the agent session must be closed outside it.
			String                 closeUuid     = null;
			// Decisions are made under the lock. The host check and the agent close run after it
			// is released, so they do not hold up registrations.
			synchronized (ScanServerHolderRegistry.LOCK) {
				ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
				// An unknown holder, for example on a second unregister, means there is nothing to
				// release.
				if (holderDetail == null) return;
				// remove the mapped sessionUuid, if it is not null
				final String sessionUuid = request.getSessionUuid();
				if (sessionUuid!=null) {
					// Removing an unknown uuid still signals a change, and waiters simply check
					// again.
					holderDetail.getSessionDetailMap().remove(sessionUuid);
					holderRegistry.signalWorkloadChanged();
				}
				// once the last session is gone, decide whether to keep, close or drop the agent
				if (holderDetail.getSessionDetailMap().isEmpty()) {
					final String agentSessionUuid = holderDetail.getAgentSessionUuid();
					// State INSTALL with release-verifying rejects registrations with
					// INSTALL_AGENT until finishKeptRelease decides.
					if (retain && canKeepAgentSession(holderDetail)) {
						holderDetail.setAgentState(AGENT_STATE.INSTALL).setReleaseVerifying(true);
						verifyHolder = holderDetail;
						verifyUuid   = agentSessionUuid;
					} else if (agentSessionUuid!=null || request.getAgentSessionUuid()!=null) {
						// mark the agent as uninstalling and close its session outside the lock
						holderDetail.setAgentState(AGENT_STATE.UNINSTALL).setCloseOnRelease(false);
						// The holder's own agent uuid is closed, or the request's agent uuid
						// when the holder has none.
						closeUuid = agentSessionUuid!=null ? agentSessionUuid : request.getAgentSessionUuid();
					} else {
						holderDetail.setAgentState(AGENT_STATE.NONE);
						// The holder is dropped. The next registration builds a new one and reads
						// the load factor again.
						removeScanServerHolderDetail(scanServerId);
					}
				}
				alerter.l7info("services.scanserver.unregister.success",scanServerId, holderDetail.getSessionDetailMap().size());
			}
			// At most one of these is set.
			if (verifyHolder != null) {
				finishKeptRelease(scanServerId, verifyHolder, verifyUuid);
			} else if (closeUuid != null) {
				closeOperation.closeAgentSessionQuietly(closeUuid, scanServerId);
			}
		}
	}

	/**
	 * Complete the agent-reuse keep after the release verification. The host check runs
	 * outside the lock; the decision is then taken from the live holder state under LOCK,
	 * since a new scan may have registered meanwhile. The agent is kept (COMPLETE) only when
	 * the host is leftover-free and the holder is unchanged and still idle; otherwise, if the
	 * holder is still idle, the agent session is marked uninstalling and closed outside the lock.
	 */
	private void finishKeptRelease(Long scanServerId, ScanServerHolderDetail holderDetail, String agentSessionUuid) {
		// check the host outside the lock
		AgentSessionContext context        = getAgentSessionContext(agentSessionUuid);
		// A missing session context counts as not leftover-free.
		boolean             clean          = context != null && acquireOperation.hasNoLeftoverMounts(context.getHostInfo());
		// Read again because retention may be switched off during the host check.
		boolean             retainEnabled  = acquireOperation.isAgentRetentionEnabled();
		String closeUuid = null;
		synchronized(ScanServerHolderRegistry.LOCK) {
			// Cleared on every outcome so the holder never stays in verification.
			holderDetail.setReleaseVerifying(false);
			// An identity check: a holder that was removed and recreated meanwhile makes this
			// verification stale.
			final boolean stillEmpty = getScanServerHolderDetail(scanServerId) == holderDetail
					&& agentSessionUuid.equals(holderDetail.getAgentSessionUuid())
					&& holderDetail.getSessionDetailMap().isEmpty();
			// canKeepAgentSession is checked again because close-on-release may have been set
			// during the host check.
			if (clean && stillEmpty && retainEnabled && !holderRegistry.isShuttingDown()
					&& canKeepAgentSession(holderDetail)) {
				holderDetail.setAgentState(AGENT_STATE.COMPLETE).setLastReleasedTime(System.currentTimeMillis());
				alerter.l7info("services.scanserver.agent.kept", scanServerId, agentSessionUuid);
				return;
			}
			// The close happens only if the same holder is still idle. A replaced or busy holder
			// is left as it is.
			if (getScanServerHolderDetail(scanServerId) == holderDetail && holderDetail.getSessionDetailMap().isEmpty()) {
				holderDetail.setAgentState(AGENT_STATE.UNINSTALL).setCloseOnRelease(false);
				closeUuid = holderDetail.getAgentSessionUuid();
			}
		}
		if (closeUuid != null) {
			closeOperation.closeAgentSessionQuietly(closeUuid, scanServerId);
		}
	}

	/**
	 * True when this holder's agent session may be kept for reuse: an agent session is
	 * installed, it was not flagged close-on-release, and its cached session context is
	 * retainable.
	 */
	private boolean canKeepAgentSession(ScanServerHolderDetail holderDetail) {
		final String agentSessionUuid = holderDetail.getAgentSessionUuid();
		if (agentSessionUuid == null || holderDetail.isCloseOnRelease()) return false;
		final AgentSessionContext context = getAgentSessionContext(agentSessionUuid);
		return context != null && isRetainable(context);
	}
	
	/**
	 * Wait for a period of time for a scan server to have an available scan session
	 * @param scanServerId the scan server id
	 * @param scanSessionTimeout the scan session timeout
	 * @param stopListener the stop if needed
	 * @param requestUuid will be added in the logs
	 * @return true if a session could start
	 */
	public boolean waitForAvailableWorkload(long scanServerId, long scanSessionTimeout, StopListener stopListener, String requestUuid) {
		final long startTime = System.currentTimeMillis(); 
		alerter.l7info("services.scanserver.wait.available.workload.start", requestUuid, scanServerId);
		long     sleepTime = 30000L;
		// scanSessionTimeout is an absolute epoch-millis deadline, not a duration.
		while (System.currentTimeMillis() < scanSessionTimeout) {
			final long currentTime = System.currentTimeMillis();
			final long remainingTime = scanSessionTimeout - currentTime;
			// Read before the state check, so a change that lands between the check and the wait
			// is measured against this count.
			final long seenChanges = holderRegistry.getWorkloadChangeCount();
			final ScanServerHolderDetail scanServerHolderDetail = getScanServerHolderDetail(scanServerId);
			// The default scan server with no holder yet is admitted without waiting.
			if (scanServerHolderDetail==null && scanServerId == ScanServerServiceConstants.SCAN_SERVER_DEFAULT) {
				alerter.l7info("services.scanserver.wait.available.workload.no.holder.use.default", requestUuid, scanServerId, remainingTime);
				return true;
			// see if we are within the limit
			} else if (scanServerHolderDetail != null) {
				// Capacity here is counted in savepoints currently scanning, which must be below
				// maxWorkload.
				final int currentWorkload =  scanServerHolderDetail.getTotalScanningSavepointCount(); 
				 final int maxWorkload =  scanServerHolderDetail.getMaxWorkload();
				if (currentWorkload<maxWorkload) {
					alerter.l7info("services.scanserver.wait.available.workload.success", requestUuid, scanServerId,currentWorkload, maxWorkload, System.currentTimeMillis()-startTime );
					return true;
				} else {
					alerter.l7info("services.scanserver.wait.available.workload.busy", requestUuid, scanServerId,currentWorkload, maxWorkload, remainingTime );
				}

			} else {
				alerter.l7info("services.scanserver.wait.available.workload.no.holder", requestUuid, scanServerId, remainingTime);
			}
			// wait for a workload change, at most the interval or the remaining time
			try {
				alerter.l7debug("services.scanserver.wait.available.workload.sleeping", requestUuid, scanServerId,sleepTime, remainingTime);
				// The wait is clamped to between 1 ms and 30000 ms. With 12000 ms left it waits at
				// most 12000 ms, and with 0 left it waits 1 ms.
				holderRegistry.awaitWorkloadChange(seenChanges,Math.max(1, Math.min(sleepTime, remainingTime)));
			} catch (Throwable t) {
				alerter.error(t);
			}
			// we are stopping
			if (stopListener != null && stopListener.isStopped()) {
				alerter.l7info("services.scanserver.wait.available.workload.stopped", requestUuid, scanServerId, System.currentTimeMillis()-startTime);
				return false;
			}
		}
		alerter.l7info("services.scanserver.wait.available.workload.timeout", requestUuid, scanServerId, System.currentTimeMillis()-startTime);
		return false;
	}

	
	

}
