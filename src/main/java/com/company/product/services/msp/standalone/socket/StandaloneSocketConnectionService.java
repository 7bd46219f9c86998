/*
 * Keeps a TLS socket connection from this standalone node to the configured MSP server, restoring
 * it in background threads and raising alarms while it is down. A reconnect claim token, swapped
 * under reconnectLock, decides which attempt may install a new handler. connectToMsp re-checks
 * that token under connectLock before replacing connectThread, so a manual disconnect or a newer
 * attempt cancels older ones. A periodic check thread calls checkConnectionState every
 * RECONNECT_DELAY ms, which also keeps the license-allocation-retention alarm in step with
 * MspAllocatedLicenseService. The last connected state is persisted in a setting so
 * setupConnectionThread can resume after a restart.
 */
package com.company.product.services.msp.standalone.socket;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.standalone.core.MspAllocatedLicenseService;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.event.MSPLicenseAllocationRetentionEvent;
import com.company.product.services.msp.standalone.handler.STHandler;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.util.LicenseAllocationRetentionUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.Utils;

import jakarta.annotation.PreDestroy;

import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class StandaloneSocketConnectionService {

    @Autowired
    private StandaloneProxyModule standaloneProxyModule;
    @Autowired
    private MspService mspService;
    @Autowired
    private MspAllocatedLicenseService mspAllocatedLicenseService;
    @Qualifier("AlerterMSPConnection")
    @Autowired
    private Alerter alerter;
    @Qualifier("SettingsService")
    @Autowired
    private SettingsService settingsService;

    /**
     * Guards writes to the restart and tenant-disabled flags; their getters read without it.
     */
    private static final Object LOCK = new Object();
    /**
     * While true, isConnected reports false, and checkConnectionState waits 5 s and then clears
     * it; a successful connectToMsp also clears it.
     */
    private boolean MSP_SERVER_SOCKET_RESTART = false;
    /**
     * Set by disconnect and cleared by a successful connectToMsp; while true, neither
     * checkConnectionState nor beginReconnect starts a reconnect.
     */
    private final AtomicBoolean connectionShutdownManually = new AtomicBoolean(false);
    private Boolean TENANT_DISABLED = false;
    /**
     * Used both as the check-loop interval and as the pause between failed reconnect attempts, in
     * milliseconds.
     */
    private final int RECONNECT_DELAY = 10000;
    /**
     * The retention alarm needs strictly more than this many minutes of disconnection: 31 minutes
     * raises it, 30 does not.
     */
    private static final int DISCONNECT_WARNING_THRESHOLD_MINUTES = 30;

    /**
     * Current handler; it is replaced only inside connectToMsp under connectLock and dropped by
     * checkConnectionState when its socket is dead.
     */
    private volatile STHandler connectThread;
    /**
     * Points at the old handler only while connectToMsp closes it, so its close is not counted as
     * an outage.
     */
    private volatile STHandler replacingConnectThread;
    /**
     * Token of the active reconnect, compared by identity; non-null means a reconnect is in
     * progress, and a retry loop stops as soon as the token differs from its own.
     */
    private volatile Object reconnectClaim = null;

    /**
     * Lock order is connectLock then reconnectLock (disconnect, connectToMsp via
     * isCurrentReconnectClaim); nothing takes them the other way round.
     */
    private final Object reconnectLock = new Object();
    private final Object connectLock = new Object();
    /**
     * Whether the retention alarm was already raised in the current outage; once true and the
     * alarm is gone, it is not raised again.
     */
    private volatile boolean licenseAllocationRetentionAlarmShown = false;
    /**
     * Set once disconnectedAt is known, so seeding from event history happens at most once per
     * instance.
     */
    private volatile boolean licenseAllocationRetentionAlarmShownSeeded = false;
    /**
     * Last remaining-time text written to the alarm, so the alarm is rewritten only when the text
     * changes.
     */
    private volatile String licenseAllocationRetentionAlarmRemainingTime = null;
    private final Object licenseAllocationRetentionAlarmLock = new Object();
    private volatile Thread checkConnectThread;
    /**
     * Loop condition of the check thread; cleared by shutdown, guarded together with
     * checkConnectThread by checkConnectThreadLock.
     */
    private volatile boolean runningCheckConnectThread = false;
    private final Object checkConnectThreadLock = new Object();
    /**
     * Copied from the handler on each connect and cleared when a dead connection is dropped;
     * getUserSessionId throws while it is null.
     */
    private static volatile String userSessionId;

    /**
     * Skips when a socket is up or a reconnect is running; otherwise it reads the persisted last
     * state and reconnects only if that state was connected. The setting defaults to false, so a
     * node that never connected stays idle.
     */
    public void setupConnectionThread() {
        if (hasLiveOrRestoringConnection()) {
            alerter.l7info("services.st.connected.before.to.msp.skip", isReconnecting());
            return;
        }

        Boolean connectedBefore = (Boolean) new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) settingsService.getBooleanValue("system.standalone.connect.msp.connected", false);
            }
        }.runAsMasterNoException();

        alerter.l7info("services.st.connected.before.to.msp", connectedBefore);
        // Boolean.TRUE.equals also covers a null result from the closure.
        if (Boolean.TRUE.equals(connectedBefore)) {
            // May still return null if a manual shutdown or another caller took the claim since
            // the check above.
            Object claim = beginReconnect();
            if (claim != null) {
                continueReconnect(claim);
            }
        }
    }

    /**
     * Idempotent while the check thread is alive. Each loop re-checks that checkConnectThread is
     * still itself, so an older thread left behind by shutdown followed by a new setup exits
     * instead of running beside the new one.
     */
    public void setupCheckConnectThread() throws MspServiceException {
        try {
            synchronized (checkConnectThreadLock) {
                if (runningCheckConnectThread && checkConnectThread != null && checkConnectThread.isAlive()) {
                    return;
                }

                runningCheckConnectThread = true;
                Thread thread = new Thread(() -> {
                    Thread self = Thread.currentThread();
                    while (runningCheckConnectThread && checkConnectThread == self) {
                        try {
                            checkConnectionState();
                            // The first check runs immediately; the sleep comes after it.
                            Thread.sleep(RECONNECT_DELAY);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag; shutdown interrupts the sleep to stop
                            // the loop promptly.
                            self.interrupt();
                            break;
                        } catch (Throwable t) {
                            // Any other failure is logged and the loop keeps running.
                            alerter.error(t);
                        }
                    }
                });
                thread.setName("Starting checking connection to MSP...");
                checkConnectThread = thread;
                thread.start();
            }
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    /**
     * Takes a fresh claim unconditionally, which makes any running retry loop stop at its next
     * check, then connects on the caller's thread. Exceptions from connectToMsp reach the caller;
     * the claim is released in every case, so isReconnecting is false afterwards.
     */
    public void addConnection(String mspHost, Integer mspListeningPort, Alerter alerter, SettingsService settingsService) throws Exception {
        Object claim;
        synchronized (reconnectLock) {
            claim = new Object();
            reconnectClaim = claim;
        }
        try {
            connectToMsp(mspHost, mspListeningPort, claim, alerter, settingsService);
        } finally {
            releaseReconnectClaim(claim);
        }
    }

    /**
     * Clearing the claim under connectLock means any connectToMsp not yet inside its locked
     * section will find its claim gone and close its socket. The finally block sets the
     * manual-shutdown flag and persists false even if termination failed, so neither the check
     * loop nor a restart reconnects; false is returned only when marking or terminating threw.
     */
    public boolean disconnect(Alerter alerter, SettingsService settingsService) {
        synchronized (connectLock) {
            synchronized (reconnectLock) {
                reconnectClaim = null;
            }
        }
        try {
            try {
                markMspAllocatedLicenseDisconnected();
                if (connectThread != null) {
                    connectThread.terminateConnection();
                }
                return true;
            } catch (Throwable t) {
                alerter.error(t);
                return false;
            }
        } finally {
            setConnectionShutdownManually(true);
            updateLastStateSetting(false, alerter, settingsService);
        }
    }

    /**
     * Compares identifiers so that a retry request for an older connection cannot close the
     * current one; after the close the check loop reconnects unless the connection was shut down
     * manually.
     */
    public void closeConnectionForRetry(String connectionIdentifier) {
        STHandler current = connectThread;
        if (current != null && current.getConnectionIdentifier().equals(connectionIdentifier)) {
            current.terminateConnection();
        }
    }

    public String getCurrentConnectionIdentifier() {
        STHandler current = connectThread;
        return current != null ? current.getConnectionIdentifier() : null;
    }

    /**
     * A null argument is stored as false; the value is written as the text read back by
     * setupConnectionThread.
     */
    public void updateLastStateSetting(Boolean connected, Alerter alerter, SettingsService settingsService) {
        final Boolean newValue = connected != null ? connected : false;
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                settingsService.setValue("system.standalone.connect.msp.connected",
                        newValue.toString());
                alerter.l7info("services.st.setup.connect.to.msp.last.state", newValue.toString());
                return null;
            }
        }.runAsMasterNoException();
    }

    /**
     * The retention alarm is maintained on every tick first, even with no handler. Without a
     * handler, or after a manual shutdown, nothing is restored here; the startup path handles the
     * first connect.
     */
    private void checkConnectionState() {
        maintainLicenseAllocationRetentionState();
        if (connectThread == null) {
            return;
        }
        if (isConnectionShutdownManually()) {
            return;
        }
        // Gives a restarting server 5 s before the flag is cleared and the socket is checked.
        if (isMSPServerSocketRestart()) {
            try {
                Thread.sleep(5000);
                setMSPServerSocketRestart(false);
            } catch (Throwable e) {
                // ignore
            }
        }

        Object claim;
        // The check, the dropping of a dead handler and the claim are done under one lock, so two
        // callers cannot both start a reconnect.
        synchronized (reconnectLock) {
            if (isReconnecting()) {
                return;
            }
            if (connectThread != null && SocketUtils.isConnected(connectThread)) {
                return;
            }
            // Re-reads the manual flag because disconnect may have set it since the earlier check.
            if (connectThread != null && !isConnectionShutdownManually()) {
                connectThread.closeSocketConnection();
                connectThread = null;
                // Cleared together with the handler, so getUserSessionId throws until a new
                // connection exists.
                userSessionId = null;
            }
            claim = beginReconnect();
        }
        // The lookup and thread start run outside the lock because they call other services.
        if (claim != null) {
            continueReconnect(claim);
        }
    }

    /**
     * Returns false during a server restart, and otherwise the three-state value of
     * isInternalConnected.
     */
    public Boolean isConnected() {
        if (isMSPServerSocketRestart()) {
            return false;
        }
        return isInternalConnected();
    }

    /**
     * null means there is no handler or its thread has ended, which callers can tell apart from a
     * dead socket (false).
     */
    private Boolean isInternalConnected() {
        if (connectThread != null && connectThread.isAlive()) {
            return SocketUtils.isConnected(connectThread);
        }
        return null;
    }

    public boolean isConnectionShutdownManually() {
        return connectionShutdownManually.get();
    }

    /**
     * Issues a claim only when there is no manual shutdown, no live socket and no other claim, so
     * through this path at most one reconnect runs at a time; addConnection bypasses this check.
     */
    private Object beginReconnect() {
        synchronized (reconnectLock) {
            if (isConnectionShutdownManually() || hasLiveOrRestoringConnection()) {
                return null;
            }

            Object claim = new Object();
            reconnectClaim = claim;
            return claim;
        }
    }

    /**
     * Clears the claim only if it is still the caller's, so a finishing older attempt cannot
     * cancel a newer one.
     */
    private void releaseReconnectClaim(Object claim) {
        synchronized (reconnectLock) {
            if (reconnectClaim == claim) {
                reconnectClaim = null;
            }
        }
    }

    /**
     * With no MSP configured, the claim is released and nothing starts. The license is marked
     * disconnected before retrying so the retention clock starts at the outage; if the thread
     * cannot be started, the claim is released and the error rethrown.
     */
    private void continueReconnect(final Object claim) {
        MSPInfo mspInfo = (MSPInfo) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) mspService.getMSP();
            }
        }.runAsMasterSystemNoException();
        if (mspInfo == null) {
            releaseReconnectClaim(claim);
            return;
        }
        markMspAllocatedLicenseDisconnected();

        final String mspHost = mspInfo.getHost();
        try {
            startReconnectThread(mspHost, claim);
        } catch (Throwable t) {
            releaseReconnectClaim(claim);
            throw t;
        }
    }

    /**
     * Package-private hook creating the retry thread; overriding it changes how the retry task is
     * run.
     */
    Thread newReconnectThread(Runnable task) {
        return new Thread(task);
    }

    /**
     * Retries until a connect succeeds or the claim is lost, re-reading the port from the MSP
     * record on each attempt so a changed port is picked up. Once an attempt has failed, a missing
     * MSP record ends the loop; the claim is released when the thread ends in any way.
     */
    void startReconnectThread(final String mspHost, final Object claim) {
        Thread retryThread = newReconnectThread(() -> {
            try {
                int i = 1;
                Throwable lastError = null;
                while (reconnectClaim == claim) {
                    try {
                        Integer mspListeningPort = (Integer) new RunAsClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                MSPInfo msp = mspService.getMSP();
                                return msp != null ? (T) msp.getListeningPort() : null;
                            }
                        }.runAsMasterSystemNoException();
                        if (lastError != null && mspListeningPort == null) {
                            return;
                        }
                        long startReconnectTime = System.currentTimeMillis();
                        // The timeout logged here is the socket read timeout set in createSocket.
                        alerter.l7info("services.st.reconnect", i, mspHost, mspListeningPort, MultitenancyConstants.MSP_CLIENT_SOCKET_TIMEOUT);
                        // false means another caller took the claim, so this thread stops without
                        // logging success.
                        if (!connectToMsp(mspHost, mspListeningPort, claim, alerter, settingsService)) {
                            return;
                        }
                        alerter.l7info("services.st.reconnect.ok",
                                i, mspHost, mspListeningPort, System.currentTimeMillis() - startReconnectTime);
                        return;
                    } catch (Throwable t) {
                        // Only a refused or unreachable connect counts here; handshake failures
                        // arrive wrapped as MSPHandshakeException and skip the port lookup.
                        if (t instanceof ConnectException ) {
                            MspUtils.getAndUpdatePortConnectIfAny(mspService);
                        }
                        lastError = t;
                        alerter.l7error("services.st.reconnect.failed",
                                i, mspHost, t.toString());
                        // After the 10 s pause the disconnect and retention alarms are refreshed;
                        // i counts attempts for the logs, e.g. the third failure logs 3.
                        Utils.sleepPeacefully(RECONNECT_DELAY);
                        String reason = lastError.toString();
                        insertStateAlarm(MSPDisconnectedEvent.class, mspHost, reason);
                        insertLicenseAllocationRetentionAlarm();
                        i++;
                    }
                }
            } finally {
                releaseReconnectClaim(claim);
            }
        });
        alerter.l7info( "services.st.reconnect.start",  mspHost);
        retryThread.start();
    }

    /**
     * Raises a disconnected alarm only when there is no undismissed alarm of basicEvent and no
     * incompatible-version alarm, so repeated failures do not stack alarms.
     */
    public void insertStateAlarm(final Class<?> basicEvent, final String mspHost, final String reason) {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    if (!alerter.existNotDismissed(basicEvent) && !alerter.existNotDismissed(MSPIncompatibleVersionEvent.class))
                        alerter.alarmWarning(EventConstants.SOURCE.MSP,
                                new MSPDisconnectedEvent(mspHost, reason));
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Below the threshold with a still-active license, nothing changes; with an inactive license
     * the alarm is dismissed and its state reset. An incompatible-version alarm suppresses this
     * one. If the alarm was shown in this outage and is now gone, it was dismissed and stays down.
     * An existing alarm is rewritten only when its remaining-time text changed; otherwise a new
     * one is raised.
     */
    private void insertLicenseAllocationRetentionAlarm() {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    synchronized (licenseAllocationRetentionAlarmLock) {
                        if (!shouldRaiseLicenseAllocationRetentionAlarm()) {
                            if (!mspAllocatedLicenseService.isAllocatedLicenseActive()) {
                                if (alerter.existNotDismissed(MSPLicenseAllocationRetentionEvent.class)) {
                                    alerter.dismissAlarmsWithName(MSPLicenseAllocationRetentionEvent.class);
                                }
                                licenseAllocationRetentionAlarmShown = false;
                                licenseAllocationRetentionAlarmRemainingTime = null;
                            }
                            return null;
                        }
                        if (alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
                            return null;
                        }
                        boolean present = alerter.existNotDismissed(MSPLicenseAllocationRetentionEvent.class);
                        if (!present) {
                            seedLicenseAllocationRetentionAlarmShown();
                        }
                        if (licenseAllocationRetentionAlarmShown && !present) {
                            licenseAllocationRetentionAlarmRemainingTime = null;
                            return null;
                        }
                        String remainingTime = formatRemainingLicenseAllocationRetentionTime();
                        MSPLicenseAllocationRetentionEvent alarm = new MSPLicenseAllocationRetentionEvent(remainingTime);
                        if (present) {
                            if (!remainingTime.equals(licenseAllocationRetentionAlarmRemainingTime)) {
                                alerter.updateTitleAndDescriptionNotDismissed(MSPLicenseAllocationRetentionEvent.class, alarm.getTitle(), alarm.getDescription());
                                licenseAllocationRetentionAlarmRemainingTime = remainingTime;
                            }
                        } else {
                            alerter.alarmWarning(EventConstants.SOURCE.MSP, alarm);
                            licenseAllocationRetentionAlarmRemainingTime = remainingTime;
                        }
                        licenseAllocationRetentionAlarmShown = true;
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * If the last retention alarm was added at or after disconnectedAt, it belongs to this outage
     * and counts as shown. For example, disconnected at 10:00 with an alarm at 10:31 gives true,
     * while an alarm from 09:00 leaves it false. Without a known disconnect time, seeding is
     * retried on a later call.
     */
    private void seedLicenseAllocationRetentionAlarmShown() throws Exception {
        if (licenseAllocationRetentionAlarmShownSeeded) {
            return;
        }

        DateTime disconnectedAt = mspAllocatedLicenseService.getDisconnectedAt();
        if (disconnectedAt == null) {
            return;
        }

        Event lastAlarm = alerter.getLastEvent(MSPLicenseAllocationRetentionEvent.class);
        licenseAllocationRetentionAlarmShownSeeded = true;
        if (lastAlarm != null && lastAlarm.getAdded() != null && !lastAlarm.getAdded().isBefore(disconnectedAt)) {
            licenseAllocationRetentionAlarmShown = true;
        }
    }

    /**
     * Because of short-circuiting, expireIfRetentionExpired runs only once retention state exists
     * and the threshold has passed; a true result blocks the alarm.
     */
    private boolean shouldRaiseLicenseAllocationRetentionAlarm() {
        return mspAllocatedLicenseService.hasDisconnectedRetentionState()
                && mspAllocatedLicenseService.getElapsedDisconnectMinutes() > DISCONNECT_WARNING_THRESHOLD_MINUTES
                && !mspAllocatedLicenseService.expireIfRetentionExpired()
                && mspAllocatedLicenseService.isAllocatedLicenseActive();
    }

    private String formatRemainingLicenseAllocationRetentionTime() {
        return LicenseAllocationRetentionUtils.formatRemainingTime(mspAllocatedLicenseService.getRemainingRetentionMinutes());
    }

    public String getPartnerHostAddress() {
        return SocketUtils.getPartnerHostAddress(connectThread);
    }

    public void dismissLicenseAllocationRetentionAlarm() {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                dismissLicenseAllocationRetentionAlarmInternal();
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Resets the shown state so a later outage can raise the alarm again; failures are logged, not
     * thrown.
     */
    void dismissLicenseAllocationRetentionAlarmInternal() {
        try {
            synchronized (licenseAllocationRetentionAlarmLock) {
                if (alerter.existNotDismissed(MSPLicenseAllocationRetentionEvent.class)) {
                    alerter.dismissAlarmsWithName(MSPLicenseAllocationRetentionEvent.class);
                }
                licenseAllocationRetentionAlarmShown = false;
                licenseAllocationRetentionAlarmRemainingTime = null;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Holds the alarm lock so an alarm update cannot interleave. A failed dismissal is logged and
     * the service state is still cleared; an exception from that clearing reaches the caller.
     */
    public void clearMspAllocatedLicenseDisconnected() throws MspServiceException {
        synchronized (licenseAllocationRetentionAlarmLock) {
            try {
                if (alerter.existNotDismissed(MSPLicenseAllocationRetentionEvent.class)) {
                    alerter.dismissAlarmsWithName(MSPLicenseAllocationRetentionEvent.class);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }

            licenseAllocationRetentionAlarmShown = false;
            licenseAllocationRetentionAlarmRemainingTime = null;

            mspService.clearMspAllocatedLicenseDisconnected();
        }
    }

    /**
     * Returns null when there is no handler or it has no stream.
     */
    public ObjectOutputStream getOut() {
        return connectThread != null && connectThread.getOut() != null ? connectThread.getOut() : null;
    }

    /**
     * Returns the session of the current connection and throws IllegalStateException instead of
     * returning null when no connection has set it.
     */
    public static String getUserSessionId() {
        if (userSessionId != null) {
            return userSessionId;
        }

        throw new IllegalStateException("No thread-bound request found: Are you referring to request attributes outside of an actual web request, or processing a request outside of the originally receiving thread? If you are actually operating within a web request and still receive this message, your code is probably running outside of DispatcherServlet: In this case, use RequestContextListener or RequestContextFilter to expose the current request.");
    }

    public boolean isMSPServerSocketRestart() {
        return MSP_SERVER_SOCKET_RESTART;
    }

    public void setMSPServerSocketRestart(boolean mspServerSocketRestart) {
        synchronized (LOCK) {
            MSP_SERVER_SOCKET_RESTART = mspServerSocketRestart;
        }
    }

    public void setTenantDisabled(boolean tenantDisabled) {
        synchronized (LOCK) {
            TENANT_DISABLED = tenantDisabled;
        }
    }

    public boolean isTenantDisabled() {
        return TENANT_DISABLED;
    }

    public void setConnectionShutdownManually(boolean value) {
        connectionShutdownManually.set(value);
    }

    /**
     * The TLS handshake runs before connectLock is taken, so a slow network does not block
     * disconnect. Under the lock, a lost claim closes the new socket and returns false; otherwise
     * flags are reset, the old handler is closed and a new one is started.
     */
    boolean connectToMsp(String host, Integer port, Object claim, Alerter alerter, SettingsService settingsService) throws Exception {
        SSLSocket socket = createSocket(host, port);
        synchronized (connectLock) {
            if (!isCurrentReconnectClaim(claim)) {
                IOUtils.closeQuietly(socket);
                return false;
            }

            updateLastStateSetting(true, alerter, settingsService);
            setMSPServerSocketRestart(false);
            setConnectionShutdownManually(false);
            setTenantDisabled(false);
            if (connectThread != null) {
                // Marking the handler as being replaced makes
                // markMspAllocatedLicenseDisconnectedIfCurrentConnectionClosed ignore this close.
                replacingConnectThread = connectThread;
                try {
                    connectThread.closeSocketConnection();
                } finally {
                    replacingConnectThread = null;
                }
                connectThread = null;
            }
            // A fresh identifier per connection lets closeConnectionForRetry tell connections
            // apart.
            String connectionIdentifier = UUID.randomUUID().toString();

            connectThread = newHandler(connectionIdentifier, socket, host);
            userSessionId = connectThread.getUserSessionId();
            // The handler is initialized before its thread starts.
            connectThread.initialize();
            connectThread.start();
            return true;
        }
    }

    /**
     * Package-private hook creating the handler for a new socket.
     */
    STHandler newHandler(String connectionIdentifier, SSLSocket socket, String host) {
        return new STHandler(connectionIdentifier, socket, standaloneProxyModule, host);
    }

    /**
     * Called while connectLock is held, which keeps the connectLock-then-reconnectLock order.
     */
    private boolean isCurrentReconnectClaim(Object claim) {
        synchronized (reconnectLock) {
            return reconnectClaim == claim;
        }
    }

    /**
     * The connect inside createSocket is outside the try, so a ConnectException reaches the caller
     * unwrapped. The read timeout and cipher suites are set, and the handshake is forced here so
     * certificate errors surface now; those failures close the socket and are wrapped.
     */
    SSLSocket createSocket(String host, Integer port) throws Exception {
        SSLContext sslContext = createSSLContext();
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port);
        try {
            socket.setSoTimeout(MultitenancyConstants.MSP_CLIENT_SOCKET_TIMEOUT);
            socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
            socket.startHandshake();
            return socket;
        } catch (Throwable t) {
            if (socket != null) {
                IOUtils.closeQuietly(socket);
            }
            throw new MSPHandshakeException(t);
        }
    }

    /**
     * Builds a new context on every call from a single X.509 certificate read from a path relative
     * to the working directory. That certificate is the only trust anchor, so the server must
     * present a chain ending in it. The key store holds no private key, so there is no client key
     * to present. The protocol is fixed to TLS 1.2, with the default random source.
     */
    private SSLContext createSSLContext() throws Exception {
        X509Certificate caCert;
        try (FileInputStream file = new FileInputStream("tomcat/cert/msp.cert")) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caCert = (X509Certificate) cf.generateCertificate(file);
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with null creates an empty store, which must happen before any entry can be
        // added.
        keyStore.load(null);
        keyStore.setCertificateEntry("tomcat", caCert);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] tm = trustManagerFactory.getTrustManagers();

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, null);

        KeyManager[] km = keyManagerFactory.getKeyManagers();

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(km, tm, null);
        return sslContext;
    }

    /**
     * Any claim counts, including the one held by addConnection.
     */
    private boolean isReconnecting() {
        return reconnectClaim != null;
    }

    /**
     * True when the current socket is connected or a claim is held; beginReconnect and
     * setupConnectionThread use it to avoid a second connection.
     */
    boolean hasLiveOrRestoringConnection() {
        return Boolean.TRUE.equals(isInternalConnected()) || isReconnecting();
    }

    /**
     * Handlers that are not current, are being replaced, or are still connected do not mark the
     * license disconnected, so only a real loss of the active connection starts the retention
     * clock.
     */
    public void markMspAllocatedLicenseDisconnectedIfCurrentConnectionClosed(STHandler handler) {
        // A disconnect triggered by replacing the current socket is not a real outage.
        if (handler == null || connectThread != handler || replacingConnectThread == handler || handler.isConnected()) {
            return;
        }
        markMspAllocatedLicenseDisconnected();
    }

    /**
     * Records the current time as the disconnect moment, running as the master system user.
     */
    private void markMspAllocatedLicenseDisconnected() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                mspAllocatedLicenseService.markAllocatedLicenseDisconnected(DateTime.now());
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * While retention state exists, the alarm is refreshed on each tick; once it is gone, a shown
     * alarm is dismissed.
     */
    private void maintainLicenseAllocationRetentionState() {
        if (mspAllocatedLicenseService.hasDisconnectedRetentionState()) {
            insertLicenseAllocationRetentionAlarm();
        } else if (licenseAllocationRetentionAlarmShown) {
            dismissLicenseAllocationRetentionAlarm();
        }
    }

    @PreDestroy
    public void destroyMe() {
        shutdown();
    }

    /**
     * Stops only the check loop, waking it from its sleep; the current handler and any retry
     * thread are left running.
     */
    public void shutdown() {
        synchronized (checkConnectThreadLock) {
            runningCheckConnectThread = false;
            Thread thread = checkConnectThread;
            checkConnectThread = null;
            if (thread != null) {
                thread.interrupt();
            }
        }
    }
}
