package com.company.product.services.ransomware.scanserver.core.operations;

import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.ransomware.scanserver.ScanServerServiceConstants;
import com.company.product.services.ransomware.scanserver.core.dto.ScanServerHolderDetail;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Drives the scan-server agent lifecycle: closes idle and retention-expired
 * agents, evicts and invalidates agents, and closes still-running agent sessions
 * on shutdown (parallel, budget-bounded). State work is done on the in-memory
 * {@code scanServerRunningMap} under the registry lock; agent sessions are closed
 * outside of it.
 */
@Component(value="ScanServerAgentLifecycleOperation")
public class ScanServerAgentLifecycleOperation extends AbstractScanServerOperation {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    // Peers
    @Autowired
    private CloseScanServerAgentOperation closeOperation;
    @Autowired
    private AcquireScanServerAgentOperation acquireOperation;

    // schedule id of the periodic cleanup task
    private static final String IDLE_AGENT_CLEANUP_SCHEDULE_UUID = UUID.nameUUIDFromBytes("scan-server-idle-agent-cleanup".getBytes(StandardCharsets.UTF_8)).toString();

    // Closes agents that are idle past the retention timeout, and retries agents parked in uninstall
    public void closeIdleAgentSessions() {
        boolean retentionEnabled = acquireOperation.isAgentRetentionEnabled();
        long idleMillis = acquireOperation.getAgentIdleTimeoutMinutes() * 60_000L;
        long now = System.currentTimeMillis();
        // collect under the lock, close after it is released
        Map<Long, String> toClose = new LinkedHashMap<>();
        synchronized (ScanServerHolderRegistry.LOCK) {
            for (Map.Entry<Long, ScanServerHolderDetail> entry : getScanServerRunningMap().entrySet()) {
                ScanServerHolderDetail holderDetail = entry.getValue();
                String agentSessionUuid = holderDetail.getAgentSessionUuid();
                // Only agents with a session, no active consumer and no release verification in
                // progress can be closed.
                if (agentSessionUuid == null || !holderDetail.getSessionDetailMap().isEmpty() || holderDetail.isReleaseVerifying())
                    continue;
                ScanServerHolderDetail.AGENT_STATE state = holderDetail.getAgentState();
                if (ScanServerHolderDetail.AGENT_STATE.UNINSTALL.equals(state)) {
                    // retry agents parked in uninstall unless a close is already in flight
                    if (!holderRegistry.getClosingAgentSessions().contains(agentSessionUuid))
                        toClose.put(entry.getKey(), agentSessionUuid);
                    continue;
                }
                if (!ScanServerHolderDetail.AGENT_STATE.COMPLETE.equals(state))
                    continue;
                // Zero means no release time was recorded. The idle clock starts now, so the agent
                // gets the full timeout and is not closed at once.
                if (holderDetail.getLastReleasedTime() == 0L)
                    holderDetail.setLastReleasedTime(now);
                // With retention off, an idle COMPLETE agent is closed on the first pass. With a 5
                // minute timeout (300000 ms), it is kept until 300000 ms after its last release.
                if (retentionEnabled && now - holderDetail.getLastReleasedTime() < idleMillis)
                    continue;
                // Setting UNINSTALL under the lock makes the other paths treat this agent as
                // closing before the close actually starts.
                holderDetail.setAgentState(ScanServerHolderDetail.AGENT_STATE.UNINSTALL);
                toClose.put(entry.getKey(), agentSessionUuid);
            }
        }
        // Closes run after the lock is released, so a slow close does not block other registry
        // users.
        toClose.forEach((scanServerId, agentSessionUuid) -> {
            alerter.l7info("services.scanserver.agent.idle.closing", scanServerId, agentSessionUuid);
            closeOperation.closeAgentSessionQuietly(agentSessionUuid, scanServerId);
        });
    }

    // Schedules the idle agent cleanup as a silent system task running every minute
    public void scheduleIdleAgentCleanup() {
        String name = Lang.get("services.scanserver.agent.idle.task");
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(),
                Schedule.createPeriodical(IDLE_AGENT_CLEANUP_SCHEDULE_UUID, name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                (TaskClosure) factory -> closeIdleAgentSessionsOfEnabledTenants());
    }

    // runs the idle agent cleanup in every enabled local tenant
    void closeIdleAgentSessionsOfEnabledTenants() {
        for (String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
            // Each listed tenant is checked again, and only tenants still enabled are cleaned.
            if (MultitenancyInfoService.isEnabled(tid))
                runInTenant(tid, this::closeIdleAgentSessions);
        }
    }

    // Closes the agent of a scan server right away when it is idle, otherwise marks it to be closed on release
    void invalidateAgentSession(Long scanServerId) {
        String closeUuid = null;
        synchronized (ScanServerHolderRegistry.LOCK) {
            ScanServerHolderDetail holderDetail = getScanServerHolderDetail(scanServerId);
            // An unknown scan server id is a no-op.
            if (holderDetail == null) {
                return;
            }
            // Uses the same idleness test as the periodic cleanup but ignores the retention
            // timeout. An agent still in use is closed by its own release instead.
            if (holderDetail.getSessionDetailMap().isEmpty() && !holderDetail.isReleaseVerifying() &&
                    ScanServerHolderDetail.AGENT_STATE.COMPLETE.equals(holderDetail.getAgentState()) && holderDetail.getAgentSessionUuid() != null) {
                holderDetail.setAgentState(ScanServerHolderDetail.AGENT_STATE.UNINSTALL);
                closeUuid = holderDetail.getAgentSessionUuid();
            } else {
                // in use; let its own release close it
                holderDetail.setCloseOnRelease(true);
            }
        }
        if (closeUuid != null)
            closeOperation.closeAgentSessionQuietly(closeUuid, scanServerId);
    }

    // Closes idle agents on a host and waits up to a minute for agents already closing there; returns whether anything was closed or awaited
    public boolean evictIdleAgents(String host, boolean agentPresent, StopListener stopListener) throws AgentServiceException {
        if (host == null) {
            return false;
        }
        String targetHost = host.toLowerCase(Locale.ROOT);
        long deadline = System.currentTimeMillis() + ScanServerServiceConstants.HOST_BUSY_WAIT_MS;
        boolean acted = false;
        while (true) {
            // collect closings and busy agents under one lock; close only after it's released
            Map<Long, String> toClose = new LinkedHashMap<>();
            boolean busy = false;
            synchronized (ScanServerHolderRegistry.LOCK) {
                for (Map.Entry<Long, ScanServerHolderDetail> entry : getScanServerRunningMap().entrySet()) {
                    ScanServerHolderDetail holderDetail = entry.getValue();
                    String agentSessionUuid = holderDetail.getAgentSessionUuid();
                    AgentSessionContext context = agentSessionUuid == null ? null : getAgentSessionContext(agentSessionUuid);
                    // The host is compared case-insensitively with the agent's IP address. Agents
                    // with no session context or no address are ignored.
                    if (context == null || context.getIpAddress() == null
                            || !targetHost.equals(context.getIpAddress().toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    ScanServerHolderDetail.AGENT_STATE state = holderDetail.getAgentState();
                    if (ScanServerHolderDetail.AGENT_STATE.UNINSTALL.equals(state) || holderDetail.isReleaseVerifying()) {
                        // already closing or verifying a release; wait for it to finish
                        busy = true;
                        continue;
                    }
                    // Idle agents are closed only when agentPresent is set. Otherwise the loop
                    // only waits for closes already in progress.
                    if (agentPresent && holderDetail.getSessionDetailMap().isEmpty()
                            && ScanServerHolderDetail.AGENT_STATE.COMPLETE.equals(state)) {
                        holderDetail.setAgentState(ScanServerHolderDetail.AGENT_STATE.UNINSTALL);
                        toClose.put(entry.getKey(), agentSessionUuid);
                    }
                }
            }
            for (Map.Entry<Long, String> entry : toClose.entrySet()) {
                alerter.l7info("services.scanserver.agent.evicting", entry.getKey(), entry.getValue(), host);
                closeOperation.closeAgentSessionQuietly(entry.getValue(), entry.getKey());
                acted = true;
            }
            if (!busy) {
                return acted;
            }
            // Waiting on a busy agent also counts as having acted.
            acted = true;
            if (stopListener != null && stopListener.isStopped()) {
                throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
            }
            // Busy agents are polled once a second for up to 60 s. A stop request or the deadline
            // ends the wait with an exception, and an interrupt also restores the interrupt flag.
            if (System.currentTimeMillis() >= deadline) {
                throw new AgentServiceException(Lang.get("services.agent.install.host.busy", host), AgentServiceConstants.REASON.GENERIC);
            }
            try {
                Thread.sleep(ScanServerServiceConstants.HOST_BUSY_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
            }
        }
    }

    // Marks the holder registry as shutting down
    public void markShuttingDown() {
        holderRegistry.markShuttingDown();
    }

    // Closes still-running scan-server agent sessions on graceful shutdown, bounded by budgetMillis; marks shutting-down, then a coordinator closes idle agents in parallel
    public void closeAgentSessionsOnShutdown(long budgetMillis) {
        holderRegistry.markShuttingDown();
        // The deadline uses nanoTime, so wall-clock changes do not stretch or cut the budget.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        // re-apply the caller's tenant on each close thread
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        AtomicBoolean expired = new AtomicBoolean();
        // one close thread per agent session
        Map<String, Thread> workers = new ConcurrentHashMap<>();
        Thread coordinator = startShutdownThread("scan-agent-shutdown-0",
                () -> runInTenant(tid, () -> drainKeptAgents(deadline, tid, expired, workers)));
        try {
            // The wait is bounded by the remaining budget, and a spent budget gives a zero wait.
            coordinator.join(Duration.ofNanos(Math.max(0, deadline - System.nanoTime())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Set after the wait, so close threads that have not started yet skip their close.
        expired.set(true);
        // Counts close threads still alive once the budget is spent. These are reported, not
        // awaited.
        long running = workers.values().stream().filter(Thread::isAlive).count();
        if (coordinator.isAlive() || running > 0) {
            // the budget ran out before all agents were closed
            alerter.l7warn("services.scanserver.agent.shutdown.timeout", running);
        }
    }

    // Repeatedly hands idle COMPLETE/UNINSTALL agents to close threads, at most 48 alive at once, until nothing remains or the deadline passes
    private void drainKeptAgents(long deadline, String tid, AtomicBoolean expired, Map<String, Thread> workers) {
        int threadNumber = 1;
        while (System.nanoTime() < deadline) {
            Map<Long, String> toClose = new LinkedHashMap<>();
            boolean pending = false;  // still live work, now or later
            synchronized (ScanServerHolderRegistry.LOCK) {
                // reserve a close thread for each new agent handed out this pass so the cap is never exceeded
                long freeSlots = ScanServerServiceConstants.SHUTDOWN_CLOSE_PARALLELISM
                        - workers.values().stream().filter(Thread::isAlive).count();
                for (Map.Entry<Long, ScanServerHolderDetail> entry : getScanServerRunningMap().entrySet()) {
                    ScanServerHolderDetail holderDetail = entry.getValue();
                    String agentSessionUuid = holderDetail.getAgentSessionUuid();
                    if (!holderDetail.getSessionDetailMap().isEmpty() || holderDetail.isReleaseVerifying()) {
                        // in use (consumer or release verify); wait for it to become idle
                        pending = true;
                        continue;
                    }
                    if (agentSessionUuid == null) {
                        // no agent session
                        continue;
                    }
                    // A close started from another path is not duplicated. The drain only waits
                    // for it to leave.
                    if (holderRegistry.getClosingAgentSessions().contains(agentSessionUuid)) {
                        // close in flight from another path; don't race it — wait for it to go
                        pending = true;
                        continue;
                    }
                    // Workers stay keyed by agent session after they finish. A finished worker's
                    // agent is never handed out again, and only a live worker keeps the drain
                    // pending.
                    Thread worker = workers.get(agentSessionUuid);
                    if (worker != null) {
                        pending |= worker.isAlive();  // one close thread per agent — leave the in-flight one alone
                        continue;
                    }
                    ScanServerHolderDetail.AGENT_STATE state = holderDetail.getAgentState();
                    if (!(ScanServerHolderDetail.AGENT_STATE.COMPLETE.equals(state)
                            || ScanServerHolderDetail.AGENT_STATE.UNINSTALL.equals(state))) {
                        // still installing; skip
                        continue;
                    }
                    if (freeSlots <= 0) {
                        // no free close thread; pick this up next pass
                        pending = true;
                        continue;
                    }
                    // park UNINSTALL before closing
                    holderDetail.setAgentState(ScanServerHolderDetail.AGENT_STATE.UNINSTALL);
                    toClose.put(entry.getKey(), agentSessionUuid);
                    freeSlots--;
                }
            }
            for (Map.Entry<Long, String> entry : toClose.entrySet()) {
                Long scanServerId = entry.getKey();
                String agentSessionUuid = entry.getValue();
                alerter.l7info("services.scanserver.agent.shutdown.closing", scanServerId, agentSessionUuid);
                // Close threads are numbered from 1, because the coordinator uses 0.
                workers.put(agentSessionUuid, startShutdownThread("scan-agent-shutdown-" + threadNumber++, () ->
                        runInTenant(tid, () -> {
                            // skip the close once the shutdown budget is spent
                            if (expired.get() || System.nanoTime() >= deadline) {
                                return;
                            }
                            closeOperation.closeAgentSessionQuietly(agentSessionUuid, scanServerId);
                        })));
            }
            // stop once nothing was handed out and nothing is pending
            if (toClose.isEmpty() && !pending) {
                return;
            }
            try {
                // never sleep past the deadline
                long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                // The remaining time may be zero or negative near the deadline. The lower bound of
                // 1 ms keeps the sleep argument positive, and each pause is at most 250 ms. An
                // interrupt ends the drain.
                Thread.sleep(Math.max(1L, Math.min(ScanServerServiceConstants.SHUTDOWN_CLOSE_POLL_MS, remainingMillis)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // starts the named shutdown task on a virtual thread
    Thread startShutdownThread(String name, Runnable task) {
        return Thread.ofVirtual().name(name).start(task);
    }

    // run closure as SYSTEM in the given tenant; bypass closure if there is no tenant
    void runInTenant(String tid, ExecuteClosure closure) {
        // With no tenant, the closure runs on the current thread. Its errors are reported and not
        // rethrown, the same as on the tenant path.
        if (tid != null) {
            ClosureRunner.runAsSystemNoException(closure, tid);
        } else {
            try {
                closure.execute();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }
}
