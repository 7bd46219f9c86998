/*
 * Queues a new server certificate and key from an install request as an enabled database row
 * holding PEM parts, plus keystore bytes in non-APR mode. It can also generate a self-signed
 * queued certificate when no enabled row exists. When the installed certificate has expired, it
 * restores that row into the live server files and connector. A journaled file transaction with
 * snapshots and rollback guards the restore, and a startup hook finishes a restore cut off between
 * the file commit and the database update. Run progress is kept in a static state guarded by
 * STATE_LOCK, while INSTALL_LOCK serializes queueing, restore, recovery and self-signed
 * generation.
 */
package com.company.product.services.sslcertificate.core.operation;

import com.company.product.PlatformConstants;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.queue.model.QueueCertificate;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.certificate.CertificateChain;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.certificate.KeyStorePemMaterial;
import com.company.product.utils.certificate.SslCertificateInstallJournal;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operation to generate and queue SSL certificates and to restore a queued certificate as the active one.
 */
@Component
public class InstallQueueSslCertificateOperation extends AbstractInstallSslCertificateOperation {

    /**
     * Shared by every instance because it is static, and read or written only under STATE_LOCK.
     * run moves it to RUNNING and then to SUCCEEDED or FAILED, and dismissState returns a terminal
     * state to ABSENT.
     */
    private static final InstallState INSTALL_STATE = new InstallState(); // Current state of install process.

    /**
     * Kept apart from INSTALL_LOCK, so getState and updateState never wait for a long install or
     * restore that holds INSTALL_LOCK.
     */
    private static final Object STATE_LOCK = new Object(); // Lock state variable.

    /**
     * The prefixes go to File.createTempFile with the suffix ".queue", giving names such as
     * queued-cert followed by a random part and .queue in the default temp directory.
     */
    public static final String TEMP_CERT_FILE_PREFIX = "queued-cert"; // Temp certificate file prefix.

    public static final String TEMP_KEY_FILE_PREFIX = "queued-key"; // Temp private key file prefix.

    public static final String TEMP_CA_FILE_PREFIX = "queued-ca"; // Temp certificate chain file prefix.

    public static final String TEMP_KEYSTORE_FILE_PREFIX = "queued-keystore"; // Temp keystore file prefix.

    /**
     * Name and description given to the row that generateQueuedCertificate saves.
     */
    public static final String SELF_SIGNED_NAME = "Self-Signed Certificate"; // Default self-signed certificate name.

    public static final String SELF_SIGNED_DESCRIPTION =

            "Auto-generated self signed queued certificate"; // Default description of self-signed certificate.

    /**
     * Set by isInstalledCertificateExpired and read right after it in restoreQueueCertificates,
     * both under INSTALL_LOCK, to choose between the warning for "not expired" and the one for
     * "expiry could not be read".
     */
    private boolean certificateExpiryKnown;

    /**
     * Name and description used by both queue paths, APR and non-APR.
     */
    public static final String NEW_CERT_NAME = "New queue certificate"; // Name of a newly queued certificate.

    public static final String NEW_CERT_DESCRIPTION =
            "Certificate installation queued for future restore"; // Description of a newly queued certificate.

    /**
     * Constructor.
     *
     * @param alerter               instance of Alerter
     * @param gr                    instance of Generic Resolver
     * @param sslCertificateService SSL certificate service
     * @param mspConnectionService  MSP connection service
     */
    public InstallQueueSslCertificateOperation(@Qualifier("AlerterMain") Alerter alerter, GenericResolver gr, SslCertificateService sslCertificateService, MspConnectionService mspConnectionService) {
        super(alerter, gr, sslCertificateService, mspConnectionService);
    }

    /**
     * Queues an SSL certificate for a later restore.
     *
     * @param request Request object
     * @throws SslCertificateServiceException if local service throws an exception
     */
    @Override
    public void run(InstallSslCertificateRequest request) throws SslCertificateServiceException {
        // Doubles as the outcome flag for the finally block: it stays null on success and is set
        // only in the catch.
        String failureReason = null;
        // Stays false when ensureValidStateForCreate rejects a second caller, so that caller's
        // finally does not overwrite the RUNNING state of the install already in progress.
        boolean started = false;
        try {
            // The check and the switch to RUNNING happen under one lock, so two concurrent callers
            // cannot both see a non-running state and both start.
            synchronized (STATE_LOCK) {
                ensureValidStateForCreate();
                updateState(InstallState.STATE.RUNNING, null);
                started = true;
            }
            // This is logged before the request is validated, so the alert appears even for
            // requests that later fail.
            alerter.l7info("sslcertificate.info",
                    new Object[]{CertificateUtils.certInfo(request.getCertificateFile(), request.getIntermediateCertificateFile())});

            // Holding INSTALL_LOCK stops a restore, recovery or self-signed generation from
            // reading or replacing the enabled queue row while it is being swapped.
            synchronized (INSTALL_LOCK) {
                // Whatever validation throws reaches the catch below, so an invalid request ends
                // as FAILED with its files still deleted.
                CertificateChain chain = assertValidParameters(request);
                logDiscardedCertificates(chain);

                // The APR path stores only PEM parts. The non-APR path also stores a keystore
                // built from them.
                if (WebUtils.isUsingApr()) {
                    installQueuedCertificateForApr(request, chain);
                } else {
                    installQueuedCertificateForNonApr(request, chain);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors, is described and wrapped. failureReason is set
            // before the rethrow so that finally records FAILED.
            failureReason = getDescription(t); // Get the failure reason.
            throw new SslCertificateServiceException(t);
        } finally {
            InstallState.STATE state;
            if (failureReason != null) {
                state = InstallState.STATE.FAILED;
            } else {
                state = InstallState.STATE.SUCCEEDED;
            }

            // Delete the request's private key, certificate and intermediate certificate files if they exist.
            if (request.getPrivateKeyFile() != null) {
                FileUtils.deleteQuietly(request.getPrivateKeyFile());
            }

            if (request.getCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getCertificateFile());
            }

            if (request.getIntermediateCertificateFile() != null) {
                FileUtils.deleteQuietly(request.getIntermediateCertificateFile());
            }

            // The state is set last, after the request files are removed, and only by the call
            // that set RUNNING. Any non-null failureReason gives FAILED.
            if (started) {
                updateState(state, failureReason);
            }
        }
    }

    /**
     * Install Queued certificate in non-APR mode
     *
     * @param request SSL certificate installation request
     * @param chain   Certificate chain
     * @throws IOException IO-Exception
     */
    private void installQueuedCertificateForNonApr(InstallSslCertificateRequest request, CertificateChain chain) throws IOException {
        // Mark already existing queue certificate as disabled.
        QueueCertificate currentQueueCert = getQueueSslCertificate();
        // The current enabled row is disabled and saved at once, so the new row becomes the only
        // enabled one. If a later step throws, the catch enables it again.
        if (currentQueueCert != null) {
            currentQueueCert.setEnabled(false);
            gr.save(currentQueueCert);
        }

        // An empty password is treated the same as no password.
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();

        File tempCertFile = null;
        File tempKeyFile = null;
        File tempCaFile = null;
        File tempKeystoreFile = null;
        try {
            // All temp files are created inside the try. Any that were created before a failure
            // are still removed in finally, because deleteQuietly also accepts null.
            tempCertFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
            tempKeyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
            tempCaFile = File.createTempFile(TEMP_CA_FILE_PREFIX, ".queue");
            tempKeystoreFile = File.createTempFile(TEMP_KEYSTORE_FILE_PREFIX, ".queue");
            // The key is rewritten as PEM using the request password. The chain is split into the
            // leaf certificate (tempCertFile) and its issuers (tempCaFile).
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), tempKeyFile, sslCertKeyPass);
            CertificateUtils.writeChainAsPem(chain, tempCertFile, tempCaFile);

            // Non-APR mode also stores a keystore built from the PEM parts.
            CertificateUtils.createKeyStoreWith("tomcat",
                    "<keystore-password>",
                    tempKeystoreFile.getAbsolutePath(),
                    tempCertFile.getAbsolutePath(),
                    tempKeyFile.getAbsolutePath(),
                    null,
                    chain.hasIssuers() ? tempCaFile.getAbsolutePath() : null
            );

            // Saved with enabled=true, so this row is the one getQueueSslCertificate returns. The
            // intermediate PEM is null when the chain has no issuers, and no password is stored.
            QueueCertificate queueCert = new QueueCertificate()
                    .setName(NEW_CERT_NAME)
                    .setDescription(NEW_CERT_DESCRIPTION)
                    .setPassword(null)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.NEW_CERTIFICATE)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setEnabled(true)
                    .setCertificatePem(FileUtils.readFileToByteArray(tempCertFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(tempKeyFile))
                    .setIntermediateCaPem(chain.hasIssuers() ? FileUtils.readFileToByteArray(tempCaFile) : null)
                    .setKeystoreData(FileUtils.readFileToByteArray(tempKeystoreFile));
            gr.save(queueCert);

            // The boolean argument is false on this path and true on the APR path, marking the
            // mode in the message.
            alerter.l7info("sslcertificate.queued.saved.in.database", false, queueCert.getId());
        } catch (Throwable t) {
            // Rollback: the previously enabled row gets enabled=true again and a fresh updated
            // time. With no previous row there is nothing to re-enable.
            if (currentQueueCert != null) {
                currentQueueCert.setEnabled(true);
                currentQueueCert.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(currentQueueCert);

                alerter.warn("sslcertificate.queued.installation.rollback", false, currentQueueCert.getId());
            }
            // Wrapped as IOException here, and wrapped again by run into
            // SslCertificateServiceException.
            throw new IOException(t);
        } finally {
            // The temp copies of the key and keystore are deleted on every path.
            FileUtils.deleteQuietly(tempCertFile);
            FileUtils.deleteQuietly(tempKeyFile);
            FileUtils.deleteQuietly(tempKeystoreFile);
            FileUtils.deleteQuietly(tempCaFile);
        }
    }

    /**
     * Gets queue SSL certificate.
     *
     * @return QueueCertificate
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public QueueCertificate getQueueSslCertificate() {
        // Looks up the single row whose enabled attribute is true. The queue and restore methods
        // depend on that row being the current queued certificate.
        return gr.getSingleByAttribute(QueueCertificate.class, null, "enabled", true);
    }

    /**
     * Startup recovery hook: if the journal shows the files were committed but the DB flip was
     * interrupted, complete it now (disable the queue cert + notify). No-op otherwise.
     */
    public void finishInterruptedQueueRestore() {
        // Every failure is logged and swallowed, so this startup hook never throws.
        try {
            synchronized (INSTALL_LOCK) {
                // A null result means there is no journal and nothing to recover.
                SslCertificateInstallJournal.Recovered recoveredTransaction = SslCertificateInstallJournal.read();
                // Only FILES_COMMITTED_DB_PENDING is acted on. The restore methods reach that
                // phase through filesCommitted, after the files and connector are replaced but
                // before the row is disabled.
                if (recoveredTransaction == null
                        || recoveredTransaction.getPhase() != SslCertificateInstallJournal.Phase.FILES_COMMITTED_DB_PENDING) {
                    return;
                }
                // A negative id means no row was recorded. gr.get may also find nothing, and in
                // both cases only the journal is finished.
                QueueCertificate queueCertificate = recoveredTransaction.getQueueRowId() < 0
                        ? null : gr.get(QueueCertificate.class, recoveredTransaction.getQueueRowId());
                // Boolean.TRUE.equals also covers a null enabled flag. Disabling only a row that
                // is still enabled makes a repeated recovery harmless.
                if (queueCertificate != null && Boolean.TRUE.equals(queueCertificate.getEnabled())) {
                    queueCertificate.setEnabled(false);
                    queueCertificate.setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.saveInNew(queueCertificate);
                    alerter.l7info("sslcertificate.queue.restore.finished.after.restart",
                            queueCertificate.getId());
                }
                // The journal is marked committed first. It is discarded only after every snapshot
                // has been removed.
                SslCertificateInstallJournal.markCommittedAt(recoveredTransaction);
                List<String> removed = SslCertificateInstallJournal.removeSnapshots(recoveredTransaction);
                // If some snapshots remain, their names are joined with ", " (for example "a, b"),
                // a warning is raised and the journal is kept.
                if (!removed.isEmpty()) {
                    alerter.l7warn("sslcertificate.queue.restore.snapshot.remains", String.join(", ", removed));
                    return;
                }
                SslCertificateInstallJournal.discardAt();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Whether the installed certificate is expired; records whether its expiry could be determined.
     */
    private boolean isInstalledCertificateExpired() {
        // The flag is set true first and turned false only on an exception. For example, a
        // notAfter of yesterday is before now, so the method returns true. Any failure to read the
        // certificate returns false, so no restore is attempted.
        try {
            certificateExpiryKnown = true;
            return sslCertificateService.getCurrentSslX509Certificate().getNotAfter().before(new Date());
        } catch (Throwable t) {
            certificateExpiryKnown = false;
            alerter.error(t);
            return false;
        }
    }

    /**
     * A missing chain file is fine. An existing file that cannot be deleted throws, and the
     * restore's catch then rolls back.
     */
    private void deleteChainFile(File caFile) throws IOException {
        if (caFile.exists() && !caFile.delete()) {
            throw new IOException("Cannot remove the previous certificate chain file " + caFile.getAbsolutePath());
        }
    }

    /**
     * Install Queued certificate in APR mode
     *
     * @param request SSL certificate installation request
     * @param chain   Certificate chain
     * @throws IOException IO-Exception
     */
    private void installQueuedCertificateForApr(InstallSslCertificateRequest request, CertificateChain chain) throws IOException {
        // Mark already existing queue certificate as disabled.
        QueueCertificate currentQueueCert = getQueueSslCertificate();
        // Same disable-then-rollback handling of the previous row as the non-APR path.
        if (currentQueueCert != null) {
            currentQueueCert.setEnabled(false);
            gr.save(currentQueueCert);
        }

        // An empty password is treated as no password, as in the non-APR path.
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();

        File tempCertFile = null;
        File tempKeyFile = null;
        File tempCaFile = null;
        try {
            tempCertFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
            tempKeyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
            tempCaFile = File.createTempFile(TEMP_CA_FILE_PREFIX, ".queue");
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), tempKeyFile, sslCertKeyPass);
            CertificateUtils.writeChainAsPem(chain, tempCertFile, tempCaFile);

            // No keystore bytes are stored in APR mode. Both restore paths read the PEM columns
            // first, so this row can be restored in either mode.
            QueueCertificate queueCert = new QueueCertificate()
                    .setName(NEW_CERT_NAME)
                    .setDescription(NEW_CERT_DESCRIPTION)
                    .setPassword(null)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.NEW_CERTIFICATE)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setEnabled(true)
                    .setCertificatePem(FileUtils.readFileToByteArray(tempCertFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(tempKeyFile))
                    .setIntermediateCaPem(chain.hasIssuers() ? FileUtils.readFileToByteArray(tempCaFile) : null)
                    .setKeystoreData(null);
            gr.save(queueCert);

            // The boolean argument true marks the APR mode in the message.
            alerter.l7info("sslcertificate.queued.saved.in.database", true, queueCert.getId());
        } catch (Throwable t) {
            if (currentQueueCert != null) {
                currentQueueCert.setEnabled(true);
                currentQueueCert.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(currentQueueCert);

                alerter.warn("sslcertificate.queued.installation.rollback", true, currentQueueCert.getId());
            }
            throw new IOException(t);
        } finally {
            // Only three temp files exist on this path, and all are deleted on every outcome.
            FileUtils.deleteQuietly(tempCertFile);
            FileUtils.deleteQuietly(tempKeyFile);
            FileUtils.deleteQuietly(tempCaFile);
        }
    }

    /**
     * Restore Queue SSL certificate to active certificate.
     */
    public void restoreQueueCertificates() {
        // Every failure is logged and swallowed, so a failed restore never reaches the caller.
        try {
            boolean restored;
            synchronized (INSTALL_LOCK) {
                // A restore happens only when the installed certificate is known to be expired.
                // Otherwise a warning is logged and the queue row stays enabled for a later
                // attempt.
                if (!isInstalledCertificateExpired()) {
                    alerter.l7warn(
                            certificateExpiryKnown
                                    ? "sslcertificate.queue.restore.no.longer.needed"
                                    : "sslcertificate.queue.restore.expiry.unknown"
                    );
                    return;
                }

                // Both paths return false only when there is no enabled queue row. Any other
                // failure throws into the catch below.
                restored = WebUtils.isUsingApr() ? restoreQueuedCertificateForApr() : restoreQueuedCertificateForNonApr();
            }

            // The follow-up steps run only after a successful restore, and outside INSTALL_LOCK.
            if (!restored) {
                return;
            }

            // The MSP connection is restarted with the certificate-changed flag. Then an install
            // event is raised and all four expiry alarm types are dismissed, because the restored
            // certificate replaces the expired one.
            mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));
            alerter.alarmInfo(
                    EventConstants.SOURCE.ICT,
                    new InstallNewSslCertEvent(BasicAccountInfo.create()
                            .getTenantIdentifier())
            );
            alerter.dismissAlarmsWithName(
                    SslCertificateExpiresAlarm.class,
                    SslCertificateExpiredAlarm.class,
                    SslIntermediateCertificateExpiresAlarm.class,
                    SslIntermediateCertificateExpiredAlarm.class
            );

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private boolean restoreQueuedCertificateForApr() throws IOException {
        // The enabled queue row is the certificate that will become active.
        QueueCertificate queueCertActive = getQueueSslCertificate();
        if (queueCertActive == null) {
            alerter.l7warn("sslcertificate.restore.failed.no.queue.cert");
            return false;
        }
        // This is resolved before any snapshot is taken and outside the try. An incomplete row
        // throws before any live file is touched, so no rollback is needed.
        KeyStorePemMaterial material = toPemMaterial(queueCertActive);
        // The relative chain path is null when there are no issuers, and that null is passed to
        // both updateConfig and the connector replacement.
        String sslCaCertPathRelative = material.hasIssuers() ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null;
        File certFile = new File(PlatformConstants.CERT_SERVER[0]);
        File keyFile = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
        File caFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
        File configFile = new File("tomcat/conf/server-windows.xml");
        // The connector's current certificate state is captured before anything changes, so
        // rollback can put it back.
        CustomCatalina catalina = Bootstrap.getCatalina();
        CustomCatalina.SslCertificateState certificateState =
                CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(true));
        SslCertificateTransaction transaction = new SslCertificateTransaction();

        try {
            // Each live file, including the server configuration, is snapshotted before
            // beginCommit, so rollback can return all four to their earlier content.
            transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
            transaction.snapshot("tomcat/conf/server-windows.xml");
            transaction.beginCommit();

            // Write order: certificate, key, chain or its removal, configuration, then connector.
            // The connector is replaced only once every file is in place.
            FileUtils.writeByteArrayToFile(certFile, material.getCertificatePem());
            FileUtils.writeByteArrayToFile(keyFile, material.getPrivateKeyPem());
            if (material.hasIssuers()) {
                FileUtils.writeByteArrayToFile(caFile, material.getIssuersPem());
            } else {
                // Without issuers, the old chain file is removed so stale issuers are not served
                // alongside the new certificate.
                deleteChainFile(caFile);
            }
            updateConfig(configFile, sslCaCertPathRelative);
            catalina.replaceAprSecureConnector(sslCaCertPathRelative);

            // The row id is recorded in the journal before the database update. If the process
            // stops between here and committed, finishInterruptedQueueRestore disables the row at
            // the next start.
            transaction.filesCommitted(queueCertActive.getId());

            // Disabling the row keeps it from being restored again. getQueueSslCertificate then
            // finds no row until a new certificate is queued or generated.
            queueCertActive.setEnabled(false);
            queueCertActive.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(queueCertActive);

            transaction.committed();
            alerter.l7info("sslcertificate.queue.restore.success", true, queueCertActive.getId());
            return true;
        } catch (Throwable t) {
            // Rollback uses the snapshots and the captured connector state. Then a failure alert
            // is raised and the cause is rethrown as IOException.
            rollback(transaction, catalina, certificateState);
            alerter.l7info("sslcertificate.queue.restore.failed", true, queueCertActive.getId());
            throw new IOException(t);
        } finally {
            // Cleanup runs on success and failure alike.
            cleanup(transaction);
        }
    }

    /**
     * Resolve stored queue material to PEM parts. Prefer the individual PEM columns; fall back to
     * opening the stored keystore only when those columns are absent.
     */
    private KeyStorePemMaterial toPemMaterial(QueueCertificate queueCertificate) throws IOException {
        // The PEM columns win whenever the certificate and key are both non-empty. For example, a
        // row from the non-APR queue path has both PEM and keystore data, so its PEM is used. The
        // intermediate PEM may be null.
        if (!ArrayUtils.isEmpty(queueCertificate.getCertificatePem())
                && !ArrayUtils.isEmpty(queueCertificate.getPrivateKeyPem())) {
            return new KeyStorePemMaterial(
                    queueCertificate.getCertificatePem(),
                    queueCertificate.getPrivateKeyPem(),
                    queueCertificate.getIntermediateCaPem()
            );
        }
        // A row with neither PEM parts nor keystore bytes cannot be restored, and the error names
        // its id.
        if (ArrayUtils.isEmpty(queueCertificate.getKeystoreData())) {
            throw new IOException(Lang.get("sslcertificate.queue.restore.incomplete",
                    queueCertificate.getId()));
        }
        // The keystore is opened with the same alias and password used when it was built. Any
        // failure is reported with the same message, and the cause is kept.
        try {
            return CertificateUtils.extractPemMaterial(
                    queueCertificate.getKeystoreData(),
                    "<keystore-password>",
                    "tomcat"
            );
        } catch (Throwable t) {
            throw new IOException(Lang.get("sslcertificate.queue.restore.incomplete",
                    queueCertificate.getId()), t);
        }
    }


    /**
     * Mirrors the APR restore, but snapshots the keystore instead of the server configuration and
     * rebuilds the keystore from the newly written files.
     */
    private boolean restoreQueuedCertificateForNonApr() throws IOException {
        QueueCertificate queueCertActive = getQueueSslCertificate();
        if (queueCertActive == null) {
            alerter.l7warn("sslcertificate.restore.failed.no.queue.cert");
            return false;
        }
        KeyStorePemMaterial material = toPemMaterial(queueCertActive);
        File certFile = new File(PlatformConstants.CERT_SERVER[0]);
        File keyFile = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
        File caFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
        CustomCatalina catalina = Bootstrap.getCatalina();
        // Captured before any change so rollback can restore the non-APR connector's certificate.
        CustomCatalina.SslCertificateState certificateState =
                CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(false));
        SslCertificateTransaction transaction = new SslCertificateTransaction();

        try {
            transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
            // The keystore is overwritten below, so it also needs a snapshot for rollback.
            transaction.snapshot(PlatformConstants.CERT_KEYSTORE[0]);
            transaction.beginCommit();

            FileUtils.writeByteArrayToFile(certFile, material.getCertificatePem());
            FileUtils.writeByteArrayToFile(keyFile, material.getPrivateKeyPem());
            if (material.hasIssuers()) {
                FileUtils.writeByteArrayToFile(caFile, material.getIssuersPem());
            } else {
                deleteChainFile(caFile);
            }
            // Built from the PEM files just written to the live paths, so it must come after those
            // writes. The chain path is passed only when there are issuers.
            CertificateUtils.createKeyStoreWith(
                    "tomcat",
                    "<keystore-password>",
                    PlatformConstants.CERT_KEYSTORE[0],
                    PlatformConstants.CERT_SERVER[0],
                    PlatformConstants.CERT_SERVER_PRIVATE[0],
                    null,
                    material.hasIssuers() ? PlatformConstants.CERT_SERVER_CA[0] : null
            );
            // The connector is replaced last, after the keystore exists.
            catalina.replaceSecureConnector();

            // From here on a crash is completed at startup by finishInterruptedQueueRestore
            // instead of being rolled back.
            transaction.filesCommitted(queueCertActive.getId());

            queueCertActive.setEnabled(false);
            queueCertActive.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(queueCertActive);

            transaction.committed();
            // The boolean argument false marks the non-APR mode in the message.
            alerter.l7info("sslcertificate.queue.restore.success", false, queueCertActive.getId());
            return true;
        } catch (Throwable t) {
            rollback(transaction, catalina, certificateState);
            alerter.l7info("sslcertificate.queue.restore.failed", false, queueCertActive.getId());
            throw new IOException(t);
        } finally {
            cleanup(transaction);
        }
    }

    /**
     * Generates a self-signed X.509 queue certificate and private key and stores them as PEM,
     * unless a queue certificate already exists.
     */
    public void generateQueuedCertificate() {
        // Subject and issuer are the same name, which makes the certificate self-signed. For
        // example, a company value of X gives "CN=X" for both.
        String companyName = VersionService.getProductVersion().getCompany();
        String certSubject = MessageFormat.format("CN={0}", companyName);
        String certIssuer = MessageFormat.format("CN={0}", companyName);

        File certFile = null;
        File keyFile = null;
        try {
            // The files and the row are prepared before taking INSTALL_LOCK. Only the existence
            // check and the save run under the lock.
            certFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
            keyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");

            // Writes the certificate and key to the two temp files. The last argument is passed as
            // given.
            CertificateUtils.createDefaultCertificateAndPrivateKey(certSubject, certIssuer,
                    certFile.getAbsolutePath(), keyFile.getAbsolutePath(), "root");

            QueueCertificate queuedCert = new QueueCertificate()
                    .setName(SELF_SIGNED_NAME)
                    .setDescription(SELF_SIGNED_DESCRIPTION)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.SELF_SIGNED)
                    .setEnabled(true)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCertificatePem(FileUtils.readFileToByteArray(certFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(keyFile))
                    .setIntermediateCaPem(null)
                    .setKeystoreData(null)
                    .setPassword(null);

            // The check and the save run under one lock, so a concurrent queue run cannot add a
            // row between them. If an enabled row exists, the prepared row is dropped.
            synchronized (INSTALL_LOCK) {
                if (isQueueCertificateExist()) {
                    alerter.l7info("sslcertificate.queued.selfsigned.skipped");
                    return;
                }
                gr.save(queuedCert);
            }

            // The argument "PEM" names the stored format in the message.
            alerter.l7info("sslcertificate.queued.selfsigned.generated", "PEM");

        } catch (Exception e) {
            alerter.error("sslcertificate.queued.selfsigned.failed", new Object[]{e});
        } finally {
            FileUtils.deleteQuietly(certFile);
            FileUtils.deleteQuietly(keyFile);
        }
    }

    /**
     * Whether Queue Certificate exists
     *
     * @return boolean
     */
    public boolean isQueueCertificateExist() {
        // True only when an enabled queue row exists. Disabled rows do not count.
        QueueCertificate queueCertificate = getQueueSslCertificate();
        return queueCertificate != null;
    }

    /**
     * Checks SSL certificate installation state transitions.
     */
    private void ensureValidStateForCreate() throws SslCertificateServiceException {
        // Only RUNNING blocks a new run. SUCCEEDED, FAILED and ABSENT all allow one, so a terminal
        // state need not be dismissed first.
        if (InstallState.STATE.RUNNING.equals(INSTALL_STATE.getState())) {
            String message = Lang.get("sslcertificate.install.already.running");
            throw new SslCertificateServiceException(message);
        }
    }

    /**
     * Gets current SSL certificate installation state.
     */
    public InstallState getState() {
        // Returns the shared object itself. The lock covers only this read, and later updates are
        // seen through the returned reference.
        synchronized (STATE_LOCK) {
            return INSTALL_STATE;
        }
    }

    /**
     * Updates SSL certificate installation state.
     */
    public void updateState(InstallState.STATE state, @N String failureReason) {
        // The state and the reason are always set together. A null reason clears any earlier
        // failure text.
        synchronized (STATE_LOCK) {
            INSTALL_STATE.setState(state).setFailureReason(failureReason);
        }
    }

    /**
     * Resets SSL certificate installation state to default state.
     */
    public void dismissState() {
        synchronized (STATE_LOCK) {
            // The nested updateState call takes STATE_LOCK again, which Java's reentrant monitors
            // allow. States for which isTerminal is false are left as they are.
            if (INSTALL_STATE.getState().isTerminal()) {
                updateState(InstallState.STATE.ABSENT, null);
            }
        }
    }

}
