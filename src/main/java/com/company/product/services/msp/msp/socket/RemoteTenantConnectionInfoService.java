/*
 * Runs a TLS server socket that accepts remote tenant connections, gives each one its own handler
 * registered with the proxy module, and sends calls to connected tenants, returning a Future for
 * each answer. A background thread builds an SSL context from a key store, which is rebuilt when
 * the installed certificate fingerprint differs from the recorded one, then binds the port and
 * loops on accept. Static fields guarded by LOCK hold the current server socket, a listening flag,
 * a listener generation and a state value, and these are shared by every instance and the static
 * helpers. Each new listener bumps the generation, so an older accept loop stops once its socket
 * is closed or its next accept returns. Outbound calls check the connection and the caller's
 * tenant, pack parameters and uploaded files into a RemoteCall, and start a registered sender
 * thread whose response the Future waits for and post-processes.
 */
package com.company.product.services.msp.msp.socket;

import com.company.product.PlatformConstants;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyRequest;
import com.company.product.services.msp.httpproxy.core.call.HttpProxyResponse;
import com.company.product.services.msp.httpproxy.util.HttpProxyUtil;
import com.company.product.services.msp.msp.event.MspNotStartListeningAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.event.MspStopListeningConnectionEvent;
import com.company.product.services.msp.msp.handler.RemoteTenantHandler;
import com.company.product.services.msp.msp.handler.SendingRequestToRemoteTenantHandler;
import com.company.product.services.msp.shared.exceptions.MspServiceException;
import com.company.product.services.msp.shared.socket.dto.RemoteCall;
import com.company.product.services.msp.shared.socket.dto.SocketCallMetadata;
import com.company.product.services.msp.shared.socket.dto.SocketUploadStreamInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.utils.SocketUtils;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.web.WebUtils;
import com.google.gson.JsonObject;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RemoteTenantConnectionInfoService {

    /**
     * Holds the handlers by tenant and by connection identifier; every connect, terminate,
     * dispatch and connection check in this class delegates to it.
     */
    @Autowired
    private MspProxyModule mspProxyModule;
    /**
     * Receives connection lifecycle logs, state changes, events, alarms and errors;
     * alerterSocketRequest below is used only by the sender handlers.
     */
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterSocketRequest")
    private Alerter alerterSocketRequest;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Socket of the current listener, swapped under LOCK by listenRemoteConnection; volatile so
     * isMSPListening and the state queries can read it without taking the lock.
     */
    private static volatile SSLServerSocket MSP_SOCKET;
    /**
     * Guards the install and retirement of listeners, the generation counter, the shutdown loop
     * and recordDeliberateStop; closeMspSocket re-enters it from shutdownMSPServer.
     */
    private static final Object LOCK = new Object();
    /**
     * Cleared by shutdownMSPServer and retireListener; a running accept loop notices it only when
     * it checks its loop condition again, after accept returns or throws.
     */
    private static volatile boolean MSP_LISTENING = false;

    /**
     * Incremented once for each successfully bound socket, so the first listener gets 1; 0
     * therefore means this thread installed nothing, which retireListener and the final reporting
     * both rely on.
     */
    private static volatile long MSP_LISTENER_GENERATION = 0L;

    /**
     * Written only through updateMSPState or the direct fallbacks after a failed log;
     * isRunningWith and isMSPSocketReadyForRestart read it.
     */
    private static volatile MSP_SOCKET_STATE state = MSP_SOCKET_STATE.ABSENT;
    /**
     * The literal is a backslash followed by n, which replaceAll reads as a regex matching a real
     * line feed, so error texts lose their newline characters before JSON parsing.
     */
    private static final String NEW_LINE = "\\n";
    /**
     * Pause after a SocketException in the accept loop, so a closed or failing socket does not
     * make the loop spin.
     */
    private static final long ACCEPT_FAILURE_BACKOFF_MS = 500L;
    /**
     * Sleep between close attempts in shutdownMSPServer; with the 5000 ms deadline that is about
     * 50 iterations.
     */
    private static final long MSP_STOP_LISTENING_POLL_DELAY = 100L;

    /**
     * Relative paths, resolved against the process working directory; the source file stores the
     * hex fingerprint of the material the store was built from.
     */
    private static final String MSP_KEYSTORE_PATH = "tomcat/cert/.msp_keystore";
    private static final String MSP_KEYSTORE_SOURCE_PATH = "tomcat/cert/.msp_keystore.source";
    private static final String PASSWORD = "<keystore-password>";
    /**
     * Read timeout in milliseconds set on every accepted socket before its handler starts.
     */
    private static final int SOCKET_TIMEOUT = 60000;
    /**
     * Callers whose tenant uuid is blank or equals this value may dispatch to remote tenants; any
     * other tenant is refused.
     */
    private static final String GLOBAL_TENANT_UUID = "0";

    /**
     * Starts at ABSENT; listening moves through ESTABLISH_IN_PROGRESS to RUNNING or
     * ESTABLISH_FAILED, shutdown ends in STOPPED or STOP_FAILED, and recordDeliberateStop turns
     * ESTABLISH_FAILED into STOPPED.
     */
    public enum MSP_SOCKET_STATE {
        ABSENT, ESTABLISH_IN_PROGRESS, STOP_IN_PROGRESS, RUNNING, STOPPED, STOP_FAILED, ESTABLISH_FAILED
    }

    /**
     * Returns at once unless multitenancy mode is on; otherwise the bind and the whole accept loop
     * run on a new thread as master, so this method returns before the port is bound. A missing
     * port setting fails when the Integer is unboxed and is only reported through the alerter.
     */
    public void initializeListening(boolean isCertificateChanged) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        Thread thread = new Thread(() -> new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                try {
                    final Integer port = settingsService.getIntegerValue("system.msp.console.listening.port");
                    listenRemoteConnection(port, isCertificateChanged);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsMasterNoException());
        thread.setName(Lang.get("services.msp.thread.listening"));
        thread.start();
    }

    /**
     * Terminates the handler of the tenant; fromMsp only chooses which side is named as the author
     * in the log.
     */
    public void disconnectRemoteTenant(final String tenantUuid, final boolean fromMsp) {
        mspProxyModule.terminateHandler(tenantUuid);
        final String author = Lang.get(fromMsp ? "services.msp.from.msp" : "services.msp.from.client");
        alerter.l7info("services.msp.disconnect.remote.tenant", tenantUuid, author);
    }

    /**
     * A throw from one termination ends the forEach, so later tenants stay connected, and the
     * error is only reported.
     */
    public void forceShutdownAllConnectionIfAny() {
        try {
            //iterate over a copy of the connected tenant uuids
            List<String> tenantUuids = new ArrayList<>(mspProxyModule.getAllConnectedTenantUuids());
            tenantUuids.forEach(mspProxyModule::terminateHandler);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Stops listening and keeps closing the MSP server socket for 5 seconds, then marks the state STOPPED.
     * MSP_SOCKET may be null.
     */
    public static void shutdownMSPServer(Alerter alerter) {
        // LOCK is held for the full five seconds, so a listener trying to install or retire a
        // socket waits until shutdown finishes. The loop never exits early even once the socket is
        // closed, and interrupts during the sleep are remembered and restored at the end, not
        // obeyed.
        boolean interrupted = false;
        try {
            synchronized (LOCK) {
                MSP_LISTENING = false;
                final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5000);
                // Comparing the difference with zero, not the raw values, stays correct if
                // System.nanoTime wraps around.
                while (System.nanoTime() - deadline < 0) {
                    if (MSP_SOCKET != null && !MSP_SOCKET.isClosed()) {
                        closeMspSocket();
                    }
                    try {
                        Thread.sleep(MSP_STOP_LISTENING_POLL_DELAY);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                try {
                    // A failing log call must not leave the state behind, so the catch writes
                    // STOPPED directly.
                    updateMSPState(MSP_SOCKET_STATE.STOPPED, alerter);
                } catch (Throwable t) {
                    //set the state directly if logging the change failed
                    state = MSP_SOCKET_STATE.STOPPED;
                }
            }
        } catch (Throwable t) {
            // Reached only if something outside the inner try fails, for example taking the lock
            // or reading the clock.
            updateMSPState(MSP_SOCKET_STATE.STOP_FAILED, alerter);
            alerter.error(t);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Looks only at the socket, not at MSP_LISTENING or the state, so it stays true for a bound
     * socket even while a stop is under way.
     */
    public static boolean isMSPListening() {
        return MSP_SOCKET != null && !MSP_SOCKET.isClosed();
    }

    private void listenRemoteConnection(final int port, final boolean isCertificateChanged) {
        // Start of this thread's work; the stop event's duration runs from here, so it includes
        // building the SSL context.
        long threadStart = System.currentTimeMillis();
        SSLServerSocket mspSocket = null;
        // generation of the listener installed by this thread (0 = none installed)
        long myGeneration = 0L;
        try {
            // Checked again because the mode may have changed between scheduling the thread and
            // running it.
            if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return;
            }
            // Built outside LOCK; if this throws, the outer catch only reports it, and because
            // myGeneration is still 0 no state change, alarm or stop event follows.
            SSLContext ctx = createSSLContext(isCertificateChanged);
            SSLServerSocketFactory sf = ctx.getServerSocketFactory();
            // the socket replaced by this listener, if any
            SSLServerSocket supersededMspSocket = null;
            synchronized (LOCK) {
                // Both flags are captured before the bind so the failure path can tell a first
                // start from a rebind. For example, if 9443 is still served and a rebind of 9443
                // fails, the state stays RUNNING and no alarm is raised.
                final boolean WAS_SERVING = isMSPListening();
                final boolean REQUESTED_PORT_SERVED = WAS_SERVING && isRunningWith(port);
                try {
                    if (!WAS_SERVING) {
                        // Only a first start shows ESTABLISH_IN_PROGRESS; during a rebind the
                        // running listener keeps reporting RUNNING.
                        updateMSPState(MSP_SOCKET_STATE.ESTABLISH_IN_PROGRESS);
                    }
                    // The new socket is bound before the old one is closed, so a failed bind
                    // leaves the current listener untouched.
                    mspSocket = (SSLServerSocket) sf.createServerSocket(port);
                    // install the new socket and bump the generation so older listener loops stop,
                    // then close the replaced socket
                    supersededMspSocket = MSP_SOCKET;
                    MSP_SOCKET = mspSocket;
                    MSP_LISTENER_GENERATION = MSP_LISTENER_GENERATION + 1;
                    myGeneration = MSP_LISTENER_GENERATION;
                    MSP_LISTENING = true;
                    // Closing the replaced socket makes its thread's blocked accept throw; that
                    // loop then sees the newer generation and exits.
                    closeServerSocketQuietly(supersededMspSocket);
                    try {
                        updateMSPState(MSP_SOCKET_STATE.RUNNING);
                    } catch (Throwable t) {
                        //set the state directly if logging the change failed
                        state = MSP_SOCKET_STATE.RUNNING;
                    }
                } catch (Throwable t) {
                    // a failed rebind while already serving leaves the state unchanged
                    if (!WAS_SERVING) {
                        updateMSPState(MSP_SOCKET_STATE.ESTABLISH_FAILED);
                    }
                    alerter.error(t);
                    // raise the alarm unless the requested port is still being served
                    if (!REQUESTED_PORT_SERVED) {
                        final int THROWN_PORT = port;
                        new RunAsClosure() {
                            @Override
                            public <T> T execute() {
                                alerter.alarmError(EventConstants.SOURCE.MT, new MspNotStartListeningAlarm(THROWN_PORT));
                                return null;
                            }
                        }.runAsMasterSystemNoException();
                    }
                }

                // The socket is non-null and open only after a successful bind; the start event is
                // sent and earlier not-listening alarms are dismissed so the alarm list matches
                // the new listener.
                if (mspSocket != null && !mspSocket.isClosed()) {
                    try {
                        final int CONN_LISTENING_PORT = port;
                        alerter.l7info("services.msp.listening.connection.from.remote.tenant"
                                , Thread.currentThread().getName(), Thread.currentThread().getId(), CONN_LISTENING_PORT);
                        new RunAsClosure() {
                            @Override
                            public <T> T execute() {
                                alerter.eventInfo(EventConstants.SOURCE.MT, new MspStartListeningConnectionEvent(CONN_LISTENING_PORT));
                                alerter.dismissAlarmsWithName(MspNotStartListeningAlarm.class, MspNotStartListeningAlarm.class);
                                return null;
                            }
                        }.runAsMasterSystemNoException();
                    } catch (Throwable t) {
                        //ignore
                        t.printStackTrace();
                    }
                }
            }

            try {
                // serve only while this thread's listener is the current one
                while (mspSocket != null && MSP_LISTENING && MSP_LISTENER_GENERATION == myGeneration) {
                    SSLSocket acceptedSSLSocket = null;
                    try {
                        //blocks until a connection arrives
                        acceptedSSLSocket = (SSLSocket) mspSocket.accept();

                        // replaced by a newer listener while waiting: drop the connection and stop
                        if (MSP_LISTENER_GENERATION != myGeneration) {
                            closeSocket(acceptedSSLSocket);
                            break;
                        }

                        // close the socket if no handler could be started for it
                        if (!acceptConnection(acceptedSSLSocket)) {
                            closeSocket(acceptedSSLSocket);
                        }
                    } catch (SocketException se) {
                        // the server socket failed or was closed; back off before checking the loop condition again
                        alerter.l7warn("services.msp.stop.listening.connection.reason"
                                , Thread.currentThread().getName(), Thread.currentThread().getId(), se.toString());
                        try {
                            Thread.sleep(ACCEPT_FAILURE_BACKOFF_MS);
                        } catch (InterruptedException ie) {
                            // asked to stop: restore the interrupt flag and exit this loop
                            Thread.currentThread().interrupt();
                            break;
                        }
                    } catch (Throwable e) {
                        // close the accepted socket and keep listening
                        closeSocket(acceptedSSLSocket);
                        alerter.error(e);
                    }
                }
            } finally {
                // release this listener on any exit; a newer listener is left untouched
                retireListener(mspSocket, myGeneration);
            }

        } catch (Throwable e) {
            alerter.error(e);
        } finally {
            // report the stop only if this thread installed a listener
            if (myGeneration != 0L) {
                retireListener(mspSocket, myGeneration);
                final long now = System.currentTimeMillis();
                final long duration = now - threadStart;
                alerter.l7info("services.msp.stop.listening.connection.from.remote.tenant.finish"
                        , Thread.currentThread().getName(), Thread.currentThread().getId(), port, duration);
                final int CONN_LISTENING_PORT = port;
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        alerter.eventInfo(EventConstants.SOURCE.MT, new MspStopListeningConnectionEvent(CONN_LISTENING_PORT, duration));
                        return null;
                    }
                }.runAsMasterSystemNoException();
            }
        }
    }

    /**
     * Accepts null, since the accept may have failed before a socket existed, and reports close
     * errors instead of throwing.
     */
    private void closeSocket(final SSLSocket newSocket) {
        if (newSocket != null) {
            try {
                newSocket.close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Closes the given listener socket. MSP_LISTENING is cleared only if the generation is still the current
     * one, so a newer listener is left running.
     */
    private static void retireListener(final SSLServerSocket socket, final long generation) {
        // Example: listener A has generation 1, then B installs generation 2 and closes A's
        // socket. A retires with 1, which no longer matches, so MSP_LISTENING stays true for B.
        if (generation == 0L) {
            return;
        }
        synchronized (LOCK) {
            closeServerSocketQuietly(socket);
            if (MSP_LISTENER_GENERATION == generation) {
                MSP_LISTENING = false;
            }
        }
    }

    /**
     * Static and null-tolerant; with no alerter to use, close errors go only to standard error.
     */
    private static void closeServerSocketQuietly(final SSLServerSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Closes whatever socket is current without touching the flag or the generation; the caller
     * clears MSP_LISTENING itself.
     */
    private static void closeMspSocket() {
        synchronized (LOCK) {
            try {
                if (MSP_SOCKET != null) {
                    MSP_SOCKET.close();
                }
            } catch (Throwable t) {
                //ignore
                t.printStackTrace();
            }
        }
    }

    /**
     * Locks the shared certificate material lock, so any other code holding that lock cannot run
     * while the certificate files are read and the store is written.
     */
    private void generateKeyStoreFiles(final boolean isCertificateChanged) throws Exception {
        synchronized (CertificateMaterialLock.get()) {
            // The CA file goes into the store and the fingerprint only if the three files form a
            // usable issuer chain; otherwise only the server certificate is used.
            final String ISSUER_CA = CertificateUtils.isUsableIssuerChain(new File(PlatformConstants.CERT_SERVER[0]),
                    new File(PlatformConstants.CERT_SERVER_PRIVATE[0]), new File(PlatformConstants.CERT_SERVER_CA[0]))
                    ? PlatformConstants.CERT_SERVER_CA[0] : null;
            //the fingerprint covers both the server certificate and its issuer chain
            final String currentMaterial = installedMaterialFingerprint(ISSUER_CA);
            //keep the existing store unless forced or the installed material differs from the recorded one
            if (!isCertificateChanged && new File(MSP_KEYSTORE_PATH).isFile() && currentMaterial.equals(recordedMaterialFingerprint())) {
                return;
            }
            if (new File(MSP_KEYSTORE_PATH).exists()) {
                alerter.warn("Re-generate SSL context due to certificate has been changed");
            }
            // The store is written before the record, so if building it throws, the old
            // fingerprint stays and the next call tries again.
            CertificateUtils.createKeyStoreWith("tomcat", PASSWORD, MSP_KEYSTORE_PATH, PlatformConstants.CERT_SERVER[0],
                    PlatformConstants.CERT_SERVER_PRIVATE[0], null, ISSUER_CA);
            CertificateUtils.writeFileAtomically(new File(MSP_KEYSTORE_SOURCE_PATH), currentMaterial.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * hash of the server certificate plus the issuer chain the key store is built from, so any material
     * change - including a CA-only rotation - shows up as drift.
     */
    private String installedMaterialFingerprint(final @N String ISSUER_CA) throws Exception {
        // Covers the DER encoding of each server certificate, then each issuer certificate, in
        // file order, so a CA-only change also alters the 64-character hex result.
        final MessageDigest DIGEST = MessageDigest.getInstance("SHA-256");
        for (final X509Certificate CERT : CertificateUtils.readCertificates(new File(PlatformConstants.CERT_SERVER[0]))) {
            DIGEST.update(CERT.getEncoded());
        }
        if (ISSUER_CA != null) {
            for (final X509Certificate CERT : CertificateUtils.readCertificates(new File(ISSUER_CA))) {
                DIGEST.update(CERT.getEncoded());
            }
        }
        return Hex.encodeHexString(DIGEST.digest());
    }

    /**
     * Trims the stored text so a trailing newline does not spoil the comparison; any read failure
     * is reported and treated like a missing record.
     */
    private String recordedMaterialFingerprint() {
        final File RECORD = new File(MSP_KEYSTORE_SOURCE_PATH);
        if (!RECORD.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(RECORD.toPath()), StandardCharsets.UTF_8).trim();
        } catch (final Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * The same key store feeds both the key managers and the trust managers, so the context trusts
     * exactly the certificates that store contains. The context is pinned to TLSv1.2.
     */
    private SSLContext createSSLContext(boolean isCertificateChanged) throws Exception {
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        boolean isInApp = WebUtils.isUsingApr();
        alerter.l7info("services.msp.create.ssl.context.from", isInApp ? "app" : "non-app");
        // When APR is in use the store is the generated one built from the PEM files; otherwise
        // the platform key store at CERT_KEYSTORE[0] is loaded with the same password.
        if (isInApp) {
            try {
                generateKeyStoreFiles(isCertificateChanged);
            } catch (final Throwable t) {
                // keep the existing key store unless the certificate changed or no store exists yet
                if (isCertificateChanged || !new File(MSP_KEYSTORE_PATH).isFile()) {
                    throw t;
                }
                alerter.error(t);
                alerter.warn("Keeping the existing MSP key store: it could not be rebuilt from the installed "
                        + "certificate material this time.");
            }
        }
        final String KEYSTORE_PATH = isInApp ? MSP_KEYSTORE_PATH : PlatformConstants.CERT_KEYSTORE[0];

        final KeyStore KEYSTORE = CertificateUtils.loadKeyStoreQuiesced(KEYSTORE_PATH, PASSWORD);
        keyManagerFactory.init(KEYSTORE, PASSWORD.toCharArray());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KEYSTORE);
        TrustManager[] tm = tmf.getTrustManagers();

        KeyManager[] km = keyManagerFactory.getKeyManagers();
        final SSLContext SSL_CONTEXT = SSLContext.getInstance("TLSv1.2");
        SSL_CONTEXT.init(km, tm, new SecureRandom());
        return SSL_CONTEXT;
    }

    /**
     * This method to ACK connection. It will start a handler and register it to the proxy module
     *
     * @return true if success
     */
    private boolean acceptConnection(SSLSocket accept) {
        RemoteTenantHandler remoteTenantHandler = null;
        try {
            accept.setSoTimeout(SOCKET_TIMEOUT);
            // Read before the handler exists; used only for the log once the handler has started.
            final String TENANT_HOSTNAME = accept.getInetAddress().getHostAddress();
            // The connection has no tenant yet; associateConnectionWithTenant later binds this
            // identifier to a tenant uuid and host.
            final String IDENTIFIER = UUID.randomUUID().toString();
            remoteTenantHandler = new RemoteTenantHandler(IDENTIFIER, accept, mspProxyModule);
            remoteTenantHandler.initialize();
            mspProxyModule.addNewHandler(remoteTenantHandler);
            remoteTenantHandler.start();
            alerter.l7info("services.msp.accept.connection.from.remote.tenant", TENANT_HOSTNAME, SOCKET_TIMEOUT);
            return true;
        } catch (Throwable t) {
            // Failures caused by a socket that is already closed are not logged, but cleanup still
            // runs.
            if (!SocketUtils.isSocketClosed(t)) {
                alerter.l7error("services.msp.error.when.accepting.connection", accept.toString());
                alerter.error(t);
            }
            //if this handler has been added to mspProxyModule, we need to terminate it (thread and socket) as well
            // otherwise socket can not be closed
            if (remoteTenantHandler != null) {
                try {
                    mspProxyModule.terminateByConnectionIdentifier(remoteTenantHandler.getConnectionIdentifier());
                } catch (Throwable e) {
                    alerter.error(e);
                } finally {
                    try {
                        remoteTenantHandler.terminateConnection();
                    } catch (Throwable e) {
                        alerter.error(e);
                    }
                }
            }
            return false;
        }
    }

    public void associateConnectionWithTenant(final String connectionIdentifier, final String tenantUuid, final String host) throws MspServiceException {
        mspProxyModule.associateHandlerWithTenant(connectionIdentifier, tenantUuid, host);
    }

    /**
     * Closes the connection with the given identifier.
     */
    public void terminateConnection(String connectionIdentifier) {
        mspProxyModule.terminateByConnectionIdentifier(connectionIdentifier);
    }

    /**
     * maxWaitTime is passed unchanged to the sender handler; the overload below passes 0.
     */
    public Future<Object> dispatchMethod(final String action, final Method method,
                                         final Object parameters, final String tenantUuid, final int maxWaitTime) throws MspServiceException {
        return doDispatchMethod(action, method, parameters, tenantUuid, maxWaitTime);
    }

    public Future<Object> dispatchMethod(final String action, final Method method,
                                         final Object parameters, final String tenantUuid) throws MspServiceException {
        return doDispatchMethod(action, method, parameters, tenantUuid, 0);
    }

    private Future<Object> doDispatchMethod(final String action, final Method method,
                                    final Object parameters, final String tenantUuid, final int maxWaitTime) throws MspServiceException {
        // The connection is checked before access, so a caller from another tenant asking for an
        // unconnected tenant gets the no-connection error. Example: caller tenant "5" with the
        // target connected is refused, while a blank or "0" caller passes.
        String userTenantUuid = AuthenticationInfoService.getCurrentTenantUuidOfUser();
        if (!mspProxyModule.isConnected(tenantUuid)) {
            throw new MspServiceException(Lang.get("services.msp.no.connection.to.remote.tenant", tenantUuid));
        }
        if (StringUtils.isNotBlank(userTenantUuid) && !GLOBAL_TENANT_UUID.equals(userTenantUuid)) {
            //other user tenant can not call to other tenant.
            throw new MspServiceException(Lang.get("services.msp.tenant.not.access"));
        }
        try {
            // Packing the parameters reads any File arguments into memory and rewrites the
            // caller's argument array; the handler is registered as a pending sender for the
            // tenant before its thread starts.
            final SendingRequestToRemoteTenantHandler callHandler = new SendingRequestToRemoteTenantHandler(
                    tenantUuid, mspProxyModule, processRequestData(action, method.getName(), parameters, tenantUuid),
                    method.getReturnType(), action + "." + method.getName(), maxWaitTime, alerterSocketRequest);
            mspProxyModule.registerPendingSender(tenantUuid, callHandler);
            callHandler.start();
            return new Future<Object>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    // Interrupts the sender thread only if it is alive, has no response yet and
                    // interruption is allowed; in every other case it returns false.
                    if (callHandler.isAlive() && !callHandler.isResponseReady()) {
                        if (mayInterruptIfRunning) {
                            callHandler.interrupt();
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    // Reports the sender thread's interrupt flag, so it reflects that thread's own
                    // state rather than a stored cancel result.
                    return callHandler.isInterrupted();
                }

                @Override
                public boolean isDone() {
                    return callHandler.isResponseReady();
                }

                @Override
                public Object get() throws InterruptedException, ExecutionException {
                    try {
                        // With no timeout and no unit the wait has no limit, so the
                        // TimeoutException cannot occur here; it is wrapped only to fit get's
                        // signature.
                        return get(0, null);
                    } catch (TimeoutException e) {
                        throw new ExecutionException(e);
                    }
                }

                @Override
                public Object get(final long timeout, final TimeUnit unit)
                        throws InterruptedException, ExecutionException, TimeoutException {
                    Object trueObjectResponse = null;
                    try {
                        //the value is valid if and only if: unit != null && timeout > 0
                        final long TIME_TO_WAIT = timeout > 0 && unit != null ? unit.toMillis(timeout) : 0;
                        //behave as join method if timeToWait <= 0
                        final long DEADLINE = TIME_TO_WAIT > 0 ? System.currentTimeMillis() + TIME_TO_WAIT : 0L;
                        // The untimed branch returns only once the sender's WAIT_LOCK is notified;
                        // isResponseReady is checked under the same lock, so a response set before
                        // the wait is not missed.
                        synchronized (callHandler.getWAIT_LOCK()) {
                            //protect for spurious wakeup
                            while (!callHandler.isResponseReady()) {
                                if (TIME_TO_WAIT <= 0) {
                                    callHandler.getWAIT_LOCK().wait();
                                } else {
                                    //recompute for spurious wakeup
                                    final long REMAINING = DEADLINE - System.currentTimeMillis();
                                    if (REMAINING <= 0) {
                                        throw new TimeoutException();
                                    } else {
                                        callHandler.getWAIT_LOCK().wait(REMAINING);
                                    }
                                }
                            }
                        }
                        trueObjectResponse = callHandler.getResponse();
                        if (trueObjectResponse instanceof File) {
                            //wrap the file so it is deleted once the response completes, unless already deleted
                            final File finalTrueObjectResponse = (File) trueObjectResponse;
                            // The caller receives a FileResponse, and when the response completes
                            // the temporary file is deleted unless it was already deleted.
                            trueObjectResponse = new FileResponse(finalTrueObjectResponse) {
                                public void complete(boolean success, boolean wasDeleted) {
                                    if (!wasDeleted) {
                                        FileUtils.deleteQuietly(finalTrueObjectResponse);
                                    }
                                }
                            };
                        } else if (trueObjectResponse instanceof Throwable) {
                            // A Throwable sent back as the response is raised here and reaches the
                            // caller wrapped in an ExecutionException by the catch below.
                            throw new MultitenancyServiceException((Throwable) trueObjectResponse);
                        } else if (trueObjectResponse instanceof ErrorRuntimeObject) {
                            final ErrorRuntimeObject errorWrapResponse = (ErrorRuntimeObject) trueObjectResponse;
                            alerter.l7warn("services.msp.parse.response.error", tenantUuid, action + "." + method.getName(), errorWrapResponse.getT().toString());
                            //remove new line characters
                            trueObjectResponse = errorWrapResponse.getResponseText().replaceAll(NEW_LINE, "");
                            try {
                                trueObjectResponse = SerializationUtils.getSharedGsonInstance().fromJson((String) trueObjectResponse, JsonObject.class);
                            } catch (Throwable t) {
                                throw new MspServiceException(t);
                            }
                        }
                        // Copies the sender's custom file name onto the current call, if there is
                        // one, so the download keeps that name.
                        if (CallContext.getCallMetadata() != null) {
                            CallContext.getCallMetadata().setResponseCustomFileName(callHandler.getResponseCustomFileName());
                        }
                        return trueObjectResponse;
                    } catch (TimeoutException | InterruptedException t) {
                        throw t;
                    } catch (Throwable t) {
                        if (trueObjectResponse instanceof File) {
                            FileUtils.deleteQuietly((File) trueObjectResponse);
                        }
                        throw new ExecutionException(t);
                    }
                }
            };
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    /**
     * Has the same connection and tenant checks as doDispatchMethod, but the request goes through
     * unchanged, with HttpProxyResponse as the expected type and the request's own max wait time.
     */
    public Future<Object> forwardRequest(final HttpProxyRequest request) throws MspServiceException {
        String userTenantUuid = AuthenticationInfoService.getCurrentTenantUuidOfUser();
        String tenantUuid = request.getTenantUuid();
        if (!mspProxyModule.isConnected(tenantUuid)) {
            throw new MspServiceException(Lang.get("services.msp.no.connection.to.remote.tenant", tenantUuid));
        }
        if (StringUtils.isNotBlank(userTenantUuid) && !GLOBAL_TENANT_UUID.equals(userTenantUuid)) {
            //other user tenant can not call to other tenant.
            throw new MspServiceException(Lang.get("services.msp.tenant.not.access"));
        }
        try {
            final SendingRequestToRemoteTenantHandler callHandler = new SendingRequestToRemoteTenantHandler(
                    tenantUuid, mspProxyModule, processRequestData(tenantUuid, request),
                    HttpProxyResponse.class, request.getMaxWaitTime(), alerterSocketRequest);
            mspProxyModule.registerPendingSender(tenantUuid, callHandler);
            callHandler.start();

            return new Future<Object>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    if (callHandler.isAlive() && !callHandler.isResponseReady()) {
                        if (mayInterruptIfRunning) {
                            callHandler.interrupt();
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return callHandler.isInterrupted();
                }

                @Override
                public boolean isDone() {
                    return callHandler.isResponseReady();
                }

                @Override
                public Object get() throws InterruptedException, ExecutionException {
                    try {
                        return get(0, null);
                    } catch (TimeoutException e) {
                        throw new ExecutionException(e);
                    }
                }

                @Override
                public Object get(final long timeout, final TimeUnit unit)
                        throws InterruptedException, ExecutionException, TimeoutException {
                    Object trueObjectResponse = null;
                    try {
                        //the value is valid if and only if: unit != null && timeout > 0
                        final long TIME_TO_WAIT = timeout > 0 && unit != null ? unit.toMillis(timeout) : 0;
                        //behave as join method if timeToWait <= 0
                        if (TIME_TO_WAIT <= 0) {
                            // An unbounded get joins the sender thread, so the loop below does not
                            // run and whatever response the thread left is processed.
                            callHandler.join();
                        }
                        //wait while the handler is still running without a response
                        long elapsed = 0;
                        // Example with 3000 ms: a wake-up after 1200 ms without a response sets
                        // elapsed to 1200 and waits at most 1800 ms more. A timeout is thrown only
                        // once elapsed reaches 3000; if the thread dies without a response, the
                        // loop ends and getResponse is used as it is.
                        while (callHandler.isAlive() && !callHandler.isResponseReady()) {
                            final DateTime START_WAITING = DateTime.now();
                            synchronized (callHandler.getWAIT_LOCK()) {
                                //checked again under the lock, so an answer given just before is not waited for
                                if (!callHandler.isResponseReady()) {
                                    callHandler.getWAIT_LOCK().wait(TIME_TO_WAIT - elapsed);
                                }
                            }
                            elapsed += new Duration(START_WAITING, DateTime.now()).getMillis();
                            if (TIME_TO_WAIT - elapsed <= 0 && !callHandler.isResponseReady()) {
                                throw new TimeoutException();
                            }
                        }
                        trueObjectResponse = callHandler.getResponse();
                        if (trueObjectResponse instanceof File) {
                            //wrap the file so it is deleted once the response completes, unless already deleted
                            final File finalTrueObjectResponse = (File) trueObjectResponse;
                            trueObjectResponse = new FileResponse(finalTrueObjectResponse) {
                                public void complete(boolean success, boolean wasDeleted) {
                                    if (!wasDeleted) {
                                        FileUtils.deleteQuietly(finalTrueObjectResponse);
                                    }
                                }
                            };
                        } else if (trueObjectResponse instanceof Throwable) {
                            throw new MultitenancyServiceException((Throwable) trueObjectResponse);
                        } else if (trueObjectResponse instanceof ErrorRuntimeObject) {
                            final ErrorRuntimeObject errorWrapResponse = (ErrorRuntimeObject) trueObjectResponse;
                            // The log names the request by an id built from the lower-cased HTTP
                            // method and the request id.
                            alerter.l7warn("services.msp.parse.response.error2", tenantUuid,
                                    HttpProxyUtil.getRequestId(request.getMethod().toString().toLowerCase(), request.getRequestId()),
                                    errorWrapResponse.getT().toString());
                            //remove new line characters
                            trueObjectResponse = errorWrapResponse.getResponseText().replaceAll(NEW_LINE, "");
                            try {
                                trueObjectResponse = SerializationUtils.getSharedGsonInstance().fromJson((String) trueObjectResponse, JsonObject.class);
                            } catch (Throwable t) {
                                throw new MspServiceException(t);
                            }
                        }
                        if (CallContext.getCallMetadata() != null) {
                            CallContext.getCallMetadata().setResponseCustomFileName(callHandler.getResponseCustomFileName());
                        }
                        return trueObjectResponse;
                    } catch (TimeoutException | InterruptedException t) {
                        throw t;
                    } catch (Throwable t) {
                        if (trueObjectResponse instanceof File) {
                            FileUtils.deleteQuietly((File) trueObjectResponse);
                        }
                        throw new ExecutionException(t);
                    }
                }
            };
        } catch (Throwable t) {
            throw new MspServiceException(t);
        }
    }

    public boolean isConnected(String tenantUuid) {
        return mspProxyModule.isConnected(tenantUuid);
    }

    public Collection<String> getConnectedTenantUuids() {
        return mspProxyModule.getAllConnectedTenantUuids();
    }

    /**
     * The HashMaps are filled as side effects: file parameters become byte arrays and their names
     * go into fileMaps, and upload streams from the current call reuse those bytes by file name.
     */
    public RemoteCall processRequestData(String action, String methodName, Object parameters, String tenantUuid) {
        final Map<Integer, Object> fileMaps = new HashMap<>();
        final Map<String, byte[]> bytesMap = new HashMap<>();
        final List<SocketUploadStreamInfo> streams = new ArrayList<>();
        Object params = getParameters(parameters, fileMaps, bytesMap);
        processFromCallMetadata(streams, bytesMap);
        return new RemoteCall().setAction(action).setMethod(methodName).setParameters(params).setTenantUuid(tenantUuid).setSocketCallMetadata(new SocketCallMetadata().setFileMaps(fileMaps).setStreams(streams));
    }

    /**
     * An HTTP proxy request carries no file parameters or streams, so it gets empty maps and an
     * empty list.
     */
    public RemoteCall processRequestData(String tenantUuid, HttpProxyRequest request) {
        final Map<Integer, Object> fileMaps = new HashMap<>();
        final List<SocketUploadStreamInfo> streams = new ArrayList<>();
        return new RemoteCall().setTenantUuid(tenantUuid).setRequest(request).setSocketCallMetadata(new SocketCallMetadata().setFileMaps(fileMaps).setStreams(streams));
    }

    /**
     * Replaces file parameters with their content, recording the original file names in fileMaps and the
     * content per file name in bytesMap.
     */
    private Object getParameters(Object originalParameters, final Map<Integer, Object> fileMaps, final Map<String, byte[]> bytesMap) {
        if (!(originalParameters instanceof Object[])) {
            return originalParameters;
        }
        final Object[] params = (Object[]) originalParameters;
        boolean hasFile = Arrays.stream(params).anyMatch(p -> p instanceof File || p instanceof File[]);
        if (!hasFile) {
            return originalParameters;
        }
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof File[]) {
                    File[] files = (File[]) params[i];
                    //sort files
                    Arrays.sort(files, (f1, f2) -> CallContext.getCallMetadata().compareIndex(f1, f2));
                    final byte[][] bytes = new byte[files.length][];
                    Map<String, String> subMap = new HashMap<>();
                    for (int j = 0; j < files.length; j++) {
                        bytes[j] = Files.readAllBytes(files[j].toPath());
                        final String fileName = CallContext.getCallMetadata().getFileOriginalName(files[j]);
                        subMap.put(String.valueOf(j), fileName);
                        // Keyed by original name, so two files with the same name keep only the
                        // later content for stream reuse.
                        bytesMap.put(fileName, bytes[j]);
                    }
                    fileMaps.put(i, subMap);
                    params[i] = bytes;
                } else if (params[i] instanceof File) {
                    String fileName = CallContext.getCallMetadata().getFileOriginalName((File) params[i]);
                    fileMaps.put(i, fileName);
                    final byte[] bytes = Files.readAllBytes(((File) params[i]).toPath());
                    params[i] = bytes;
                    bytesMap.put(fileName, bytes);
                }
            }
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        return params;
    }

    /**
     * Each original upload becomes one stream entry. Its bytes come from bytesMap when a file
     * parameter with that name was already read; otherwise the upload stream is read fully here.
     */
    private void processFromCallMetadata(List<SocketUploadStreamInfo> streams, Map<String, byte[]> bytesMap) {
        try {
            final CallMetadata CALL_METADATA = CallContext.getCallMetadata();
            if (CALL_METADATA != null && CALL_METADATA.getOriginalFiles() != null) {
                for (final UploadFileInfo UPLOAD_FILE_INFO : CALL_METADATA.getOriginalFiles()) {
                    // reuse the content already read for this file, if any
                    final byte[] bytes = bytesMap.get(UPLOAD_FILE_INFO.getOriginalFilename());
                    streams.add(new SocketUploadStreamInfo().setActionUuid(UPLOAD_FILE_INFO.getFileUploadFieldName())
                            .setFilename(UPLOAD_FILE_INFO.getOriginalFilename())
                            .setBytes(bytes != null ? bytes : IOUtils.toByteArray(UPLOAD_FILE_INFO.getStream())));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void updateMSPState(final MSP_SOCKET_STATE newState) {
        updateMSPState(newState, alerter);
    }

    /**
     * Not synchronized by itself, so callers needing atomic transitions hold LOCK. If logging
     * throws, the state stays unchanged, which is why several callers set it directly in their
     * catch.
     */
    public static void updateMSPState(final MSP_SOCKET_STATE newState, final Alerter alerter) {
        if (alerter != null) {
            alerter.l7info("services.msp.listening.connection.change.state", state, newState);
        }
        state = newState;
    }

    /**
     * Records a deliberate stop of the MSP listening server: an ESTABLISH_FAILED state becomes STOPPED,
     * any other state is left unchanged.
     *
     * @param alerter to log the change; may be null
     */
    public static void recordDeliberateStop(final Alerter alerter) {
        // Taking LOCK keeps this check-and-set from interleaving with listener install or
        // shutdown.
        synchronized (LOCK) {
            if (MSP_SOCKET_STATE.ESTABLISH_FAILED == state) {
                updateMSPState(MSP_SOCKET_STATE.STOPPED, alerter);
            }
        }
    }

    /**
     * Whether a new listener may be started for {@code newPort}: after a failed bind, or while running
     * on a different port.
     *
     * @param newPort the port a reinitialise call would bind
     * @return {@code true} when a new bind may be attempted
     */
    public static boolean isMSPSocketReadyForRestart(final int newPort) {
        // Example: ESTABLISH_FAILED allows a restart on any port, and RUNNING on 9443 allows one
        // for 9444 but not for 9443. STOPPED and the other states return false.
        if (MSP_SOCKET_STATE.ESTABLISH_FAILED == state) {
            return true;
        }
        return MSP_SOCKET_STATE.RUNNING == state && MSP_SOCKET.getLocalPort() != newPort;
    }

    /**
     * Whether the MSP listening socket is running and bound to {@code port}.
     *
     * @param port the configured inbound MSP listening port
     * @return {@code true} when the socket is running on {@code port}
     */
    public static boolean isRunningWith(final int port) {
        // Asked with a port of 9443, this is true only while the state is RUNNING and the current
        // socket is bound locally to 9443.
        return MSP_SOCKET_STATE.RUNNING == state && MSP_SOCKET.getLocalPort() == port;
    }

    @PreDestroy
    public void destroyMe() {
        // Does nothing when multitenancy mode is off, matching initializeListening.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        // Tenant handlers are terminated before the server socket is closed; shutdownMSPServer
        // then keeps this call blocked for about five seconds.
        forceShutdownAllConnectionIfAny();
        shutdownMSPServer(alerter);
    }
}
