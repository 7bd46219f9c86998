/*
 * Runs the one TLS listener that active transporters connect to, plus a keep-alive and statistics
 * task that fires once a minute. The fields serverSocket and SCHEDULE_UUID are the shared state:
 * startServer sets them and stopServer clears them, and the synchronized start, stop, restart and
 * tenant-stop methods serialize those changes. In production mode initSocket builds key and trust
 * managers from a keystore and opens the socket; otherwise no socket is opened and an emulator is
 * run instead. A certificate change pushes the new fingerprint to the connected active
 * transporters of enabled tenants and then restarts the listener. Start, stop and
 * certificate-change failures are reported through the alerter rather than thrown.
 */
package com.company.product.services.directconnect.active.socket;

import com.company.product.PlatformConstants;
import com.company.product.emulation.plugin.universal.transporter.ActiveDirectConnectEmulator;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectCertificateService;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.directconnect.active.core.operation.DisconnectedActiveDirectConnectOperation;
import com.company.product.services.directconnect.active.core.operation.IncomingActiveDirectConnectOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectServerSocketService {

    /**
     * Start and stop reasons serve only as labels in listener log messages; restartServer takes
     * one of each.
     */
    public enum START_REASON { MANUAL, TENANT_ENABLED, LICENSE_CHANGED, CERT_CHANGED, SYSTEM_IMPORTED }
    public enum STOP_REASON { MANUAL, TENANT_DISABLED, LICENSE_CHANGED, CERT_CHANGED, APP_STOPPED, SYSTEM_IMPORTED }

    /**
     * Non-null while a listener is running. startServer refuses to start a second one, and
     * stopServer treats null as already stopped.
     */
    private ActiveProxyServerSocket serverSocket;

    /**
     * Identifier of the queued keep-alive schedule, kept so stopServer can remove that task. Each
     * start generates a new random value.
     */
    private String SCHEDULE_UUID = null;
    /**
     * Period, in minutes, of the keep-alive and statistics schedule.
     */
    private static final int STATS_MINUTE = 1;

    @Autowired @Qualifier("AlerterDirectConnect") private Alerter alerter;
    @Autowired private IncomingActiveDirectConnectOperation incomingActiveDirectConnectOperation;
    @Autowired private ActiveDirectConnectService activeDirectConnectService;
    @Autowired private ActiveDirectConnectCertificateService activeDirectConnectCertificateService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;
    @Autowired private DisconnectedActiveDirectConnectOperation disconnectActiveDirectConnectOperation;
    @Autowired private TaskExecutorService taskExecutorService;
    @Autowired private MultitenancyInfoService multitenancyInfoService;

    // ==============================================
    // ======= Server socket starting and init ======
    // ==============================================

    public synchronized void startServer(START_REASON startFrom) {
        // Every error, including an attempt to start while already running, is caught and sent to
        // the alerter, so callers never see it.
        try {
            if (serverSocket != null) {
                throw new Exception(Lang.get("service.active.dc.listener.already.started"));
            }

            if (VersionService.isProductionMode()) {
                initSocket(startFrom);
                // initSocket reports its own failures and leaves serverSocket null. Returning here
                // keeps the keep-alive schedule from being queued for a listener that never
                // started.
                if (serverSocket == null) {
                    return;
                }
            }

            // start the periodical ping and keep alive task
            SCHEDULE_UUID = UUID.randomUUID().toString();
            String scheduleName = "Keep active transporter alive and statistics";
            final Schedule schedule = Schedule.createPeriodical(SCHEDULE_UUID, scheduleName, ScheduleConstants.EveryType.MINUTE, STATS_MINUTE, null).beSilent();

            // Queues the silent per-minute schedule under the system account. Each run only
            // forwards to keepConnectionAliveAndStatistics, which does nothing while serverSocket
            // is null.
            taskExecutorService.queueUnique(
                    scheduleName,
                    BasicAccountInfo.createSystem(),
                    schedule,
                    (TaskClosure) factory -> keepConnectionAliveAndStatistics());

            if (!VersionService.isProductionMode()) {
                // Outside production mode, the emulator is handed this service in place of a real
                // socket.
                ActiveDirectConnectEmulator.runEmulator(this);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Starts the listener on the configured port using key and trust managers built from one
     * keystore. Any failure is logged and leaves serverSocket null, which startServer checks
     * afterwards.
     */
    private synchronized void initSocket(START_REASON startFrom) {
        try {
            // Check is using APR flag and prepare the key store if needed
            boolean isUsingApr = WebUtils.isUsingApr();
            // With APR, a dedicated keystore is regenerated before use; otherwise the first entry
            // of PlatformConstants.CERT_KEYSTORE is loaded as is.
            String keyStorePath = isUsingApr ? "tomcat/cert/.msp_active_proxy_keystore" : PlatformConstants.CERT_KEYSTORE[0];

            if (isUsingApr) {
                activeDirectConnectCertificateService.generateKeyStore(true);
            }

            File keyStoreFile = new File(keyStorePath);

            // create the socket
            int port = settingsService.getIntegerValue("system.active.direct.connect.listening.port");
            alerter.l7info("service.active.dc.listener.start", String.valueOf(port), startFrom, isUsingApr, keyStorePath);

            // The same keystore and password feed both factories below, so the listener presents
            // and trusts the same certificate material.
            KeyStore ks = CertificateUtils.loadKeyStoreQuiesced(keyStoreFile.getAbsolutePath(), "<KEYSTORE_PASSWORD>");
            activeDirectConnectCertificateService.printKeyStoreInfo(ks); // Print cert info
            // keyStoreInfo only logs what it finds, so a broken chain does not prevent the start.
            keyStoreInfo(ks); // Check if keystore valid

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "<KEYSTORE_PASSWORD>".toCharArray());
            tmf.init(ks);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            Logger loggerDirectConnect = LoggingServiceImpl.getLoggerByName("DirectConnect");
            LoggerWrapper loggerWrapper = null;
            // A failure to build the localized logger is reported but tolerated; the socket then
            // starts with a null logger wrapper.
            try {
                loggerWrapper = new LoggerWrapper(loggerDirectConnect, "DirectConnect", "i18n/messages");
            } catch (Throwable t) {
                alerter.l7info("service.active.dc.listener.i18l.failed", Utils.getDescription(t));
                alerter.error(t);
            }

            // Init debug mode
            boolean debugModeEnabled = settingsService.getBooleanValue("system.debug.mode.enabled", false);
            setupDebugMode(debugModeEnabled);

            // The connect and disconnect callbacks come from the two operation beans, which is how
            // incoming clients reach the rest of the service.
            serverSocket = ActiveProxyServerSocket.start(
                    port,
                    "TLSv1.2",
                    kmf,
                    tmf,
                    loggerWrapper,
                    GlobalSettingsService.isDebugMode(),
                    incomingActiveDirectConnectOperation.handleIncomingConnection(),
                    disconnectActiveDirectConnectOperation.handleDisconnected());
        } catch (Throwable t) {
            // do not throw here, only report the failure
            alerter.l7info("service.active.dc.listener.start.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    // -------------------------------------------------------------
    // ---------------- Server socket finishing -----------------
    // -------------------------------------------------------------

    public synchronized void stopServer(STOP_REASON stopReason) {
        // Removes the keep-alive schedule, then stops the socket and clears the field; it does
        // nothing when no listener is running.
        try {
            if (serverSocket == null) {
                return;
            }

            alerter.l7info("service.active.dc.listener.stop", stopReason);

            // remove ping schedule
            if (SCHEDULE_UUID != null) {
                // A failure while removing the schedule is logged but does not halt the shutdown,
                // and SCHEDULE_UUID is cleared either way.
                try{
                    // remove the schedule as master system
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            taskExecutorService.removeTask(SCHEDULE_UUID);
                            return null;
                        }
                    }.runAsMasterSystem();

                    alerter.l7info("service.active.dc.listener.stop.removed.ping.schedule", stopReason);
                }catch(Throwable t){
                    alerter.error(t);
                }
                SCHEDULE_UUID = null;
            }

            // If stopServer() throws, serverSocket is not cleared, so a following startServer
            // reports the listener as already started.
            serverSocket.stopServer();
            serverSocket = null;
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.stop.failed", stopReason);
            alerter.error(t);
        }
    }

    public synchronized void stopByTenant(@NN String tid, STOP_REASON stopReason) {
        try {
            // Passes the tenant id to the socket's stopClient and leaves the listener itself
            // running. When no listener is running or the tenant id is empty, nothing happens.
            if (serverSocket == null || StringUtils.isEmpty(tid)) {
                return; // listener is not running or no tenant given
            }

            alerter.l7info("service.active.dc.listener.stop.tenant", tid, stopReason);

            serverSocket.stopClient(tid);

            alerter.l7info("service.active.dc.listener.stop.tenant.stopped", tid, stopReason);
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.listener.stop.tenant.failed", tid, stopReason);
            alerter.error(t);
        }
    }

    // -------------------------------------------------------------
    // ---------------- Library API delegation -----------------
    // -------------------------------------------------------------

    public ActiveProxyClient getClient(String clientId) throws Exception {
        // Uses a static method of the socket class, so the lookup does not depend on serverSocket
        // being set.
        return ActiveProxyServerSocket.getClient(clientId);
    }

    public void keepConnectionAliveAndStatistics() {
        // Reads the field once because this method is not synchronized, and stopServer may null
        // serverSocket between the check and the call.
        ActiveProxyServerSocket socket = serverSocket;
        if (socket != null) {
            socket.keepConnectionAliveAndStatistics();
        }
    }

    /**
     * Pushes the new certificate fingerprint to the active transporters of all enabled tenants
     * and then restarts the listener with the updated certificate.
     */
    public void processOnCertificateChanged() {
        try {
            // Nothing is pushed or restarted when no listener is running.
            if (serverSocket == null) {
                return;
            }

            alerter.l7info("service.active.dc.cert.changed.processing");

            // Check is using APR flag and prepare the key store if needed
            boolean isUsingApr = WebUtils.isUsingApr();
            // With APR, the keystore is regenerated before the fingerprint is taken, so it matches
            // what initSocket loads on the restart below.
            if (isUsingApr) {
                activeDirectConnectCertificateService.generateKeyStore(true);
            }

            final String newFingerprint = CertificateUtils.getFingerPrint(activeDirectConnectCertificateService.getSslCertificate());
            alerter.l7info("service.active.dc.cert.changed.new.fingerprint", newFingerprint);

            // Force update fingerprint for all active transporters

            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            for (String tid : enabledTenants.keySet()) {
                // Each tenant in the map is checked again with isEnabled before any of its
                // transporters is contacted.
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                List<TransporterHost> activeList = activeDirectConnectService.getTenantActiveTransporters(tid);
                for (TransporterHost transporterHost : activeList) {
                    // Clients are looked up by the transporter's runtime UUID; a transporter
                    // without a live client is skipped.
                    final ActiveProxyClient client = getClient(transporterHost.getRuntimeInfo().getUuid());
                    if (client != null) {
                        try {
                            client.doUpdateFingerprint(newFingerprint);
                            int count = 0;
                            int maxAttempts = 600; // with a 100 ms wait, about one minute
                            int wait = 100;
                            // Polls every 100 ms until the client reports the update. The counter
                            // passes 600 only after 601 sleeps, so each client waits at most about
                            // 60.1 seconds, and clients are handled one after another.
                            do {
                                Thread.sleep(wait);
                            } while (!client.isCertificateUpdated() && (++count <= maxAttempts));
                            alerter.l7info("service.active.dc.cert.changed.update.fingerprint", client.getClientId(), tid);
                        } catch (Throwable t) {
                            // A failure for one client is logged, and the loop moves on to the
                            // next client.
                            alerter.l7info("service.active.dc.cert.changed.update.fingerprint.failed", client.getClientId(), tid, Utils.getDescription(t));
                            alerter.error(t);
                        }
                    }
                }
            }

            // restart to the new setup with updated certificate
            restartServer(STOP_REASON.CERT_CHANGED, START_REASON.CERT_CHANGED);
        } catch (Throwable t) {
            alerter.l7info("service.active.dc.cert.changed.process.failed", Utils.getDescription(t));
            alerter.error(t);
        }
    }

    // -------------------------------------------------------------
    // ---------------- Not related to Library API ------------------
    // -------------------------------------------------------------

    public synchronized void restartServer(STOP_REASON stopReason, START_REASON startReason) {
        // Both calls re-enter this object's monitor, which Java intrinsic locks allow, so no other
        // start or stop can run between the stop and the start.
        stopServer(stopReason);
        startServer(startReason);
    }

    // -------------------------------------------------------------
    // ---------------- Helpers for debug and key store --------------
    // -------------------------------------------------------------

    public void setupDebugMode(boolean isDebugMode) {
        // The flag only sets the socket library's debug mode; org.apache.mina logging is switched
        // off in both cases.
        ActiveProxyServerSocket.setDebugMode(isDebugMode);

        Configurator.setLevel("org.apache.mina", Level.OFF);
    }

    public void keyStoreInfo(KeyStore ks) {
        // Examines the certificate chain of one private-key entry and only logs the outcome;
        // nothing is thrown to the caller.
        try {
            String keyAlias = null;
            // The first key-entry alias in enumeration order is used, and any other key entries
            // are not examined.
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    keyAlias = alias;
                    break;
                }
            }

            if (keyAlias == null) {
                alerter.l7info("service.active.dc.check.keystore.no.private.key");
                return;
            }

            Certificate[] chain = ks.getCertificateChain(keyAlias);
            if (chain == null || chain.length == 0) {
                alerter.l7info("service.active.dc.check.keystore.no.certificate.chain");
                return;
            }

            // The copy throws ArrayStoreException if any chain entry is not an X.509 certificate,
            // and the outer catch reports it.
            X509Certificate[] xchain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);

            // 1) Ensure that chain is linked subject -> issuer
            // 2) Only latest (root ca cert) could be self-sign
            X509Certificate leaf = xchain[0];

            if (xchain.length == 1) {
                // A lone certificate gets no signature check; only whether it is self-signed is
                // logged.
                boolean selfSigned = CertificateUtils.isSelfSigned(leaf);
                alerter.l7info("service.active.dc.check.keystore.only.one.cert", selfSigned);
                return;
            }

            // For a chain of leaf, intermediate and root, the leaf is verified with the
            // intermediate's public key and the intermediate with the root's. The first failing
            // link is logged and ends the check.
            for (int i = 0; i < xchain.length - 1; i++) {
                X509Certificate subject = xchain[i];
                X509Certificate issuer = xchain[i + 1];

                try {
                    subject.verify(issuer.getPublicKey());
                } catch (Exception e) {
                    alerter.l7info("service.active.dc.check.keystore.verification.failed", subject.getSubjectX500Principal(), issuer.getSubjectX500Principal());
                    return;
                }
            }
            X509Certificate last = xchain[xchain.length - 1];
            boolean rootSelfSigned = CertificateUtils.isSelfSigned(last);
            // When the last certificate is not self-signed, the method returns without checking
            // validity dates or logging success.
            if (!rootSelfSigned) return;

            for (X509Certificate cert : xchain) {
                // An expired or not-yet-valid certificate throws here, which skips the success
                // message and sends the exception to the alerter through the outer catch.
                cert.checkValidity();
            }
            alerter.l7info("service.active.dc.check.keystore.verification.ok");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
