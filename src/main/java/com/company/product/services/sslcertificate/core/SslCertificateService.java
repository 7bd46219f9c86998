/*
 * Reads, reports and installs the product's SSL certificates for the embedded web server. Every
 * read first asks WebUtils.isUsingApr(): with APR, certificates come from PEM files or dedicated
 * keystores; otherwise they come from a JKS keystore whose "tomcat" alias holds the chain, with
 * the leaf at index 0 and intermediates after it. Installation is handed to two operations, one
 * for the live certificate and one for a queued replacement, and can run inline or as a background
 * task that reports its outcome back on the request. A periodic expiry check turns days-to-expiry
 * of the leaf and of the soonest-expiring intermediate into alarms and, near expiry, prepares a
 * queued certificate.
 */
package com.company.product.services.sslcertificate.core;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.QUEUE_CERTIFICATE_TYPE;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectCertificateService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.GetWebUiSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.call.InstallWebUiSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.operation.InstallQueueSslCertificateOperation;
import com.company.product.services.sslcertificate.core.operation.InstallSslCertificateOperation;
import com.company.product.services.sslcertificate.queue.model.QueueCertificate;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.certificate.CertificateMaterialLock;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.authentication.runas.BasicAccountInfo.createSystem;
import static com.company.product.utils.DatetimeUtils.getDateDifferenceDays;
import static com.company.product.utils.certificate.CertificateUtils.getCertificateCommonName;
import static com.company.product.utils.certificate.CertificateUtils.getFingerPrint;
import static org.joda.time.DateTime.now;

/**
 * Spring singleton whose collaborators are all field-injected, so it only works when obtained from
 * the container, not when constructed with new.
 */
@Service
public class SslCertificateService {

    /**
     * Used for error logging, localized info messages, and raising and dismissing the expiry
     * alarms.
     */
    @Autowired
    @Qualifier(value = "AlerterMain")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private InstallSslCertificateOperation installSslCertificateOperation;
    @Autowired
    @Qualifier(value = "SettingsService")
    private SettingsService settingsService;
    @Autowired
    private InstallQueueSslCertificateOperation installQueueSslCertificateOperation;
    @Autowired
    private ActiveDirectConnectCertificateService activeDirectConnectCertificateService;

    /**
     * Returns the leaf of the "tomcat" chain from the APR-specific keystore or the standard one,
     * loaded with a null password. Any failure, including an alias with no chain, is wrapped in
     * SslCertificateServiceException.
     */
    @RunAsMasterTenant
    public X509Certificate getMspSslCertificate() throws SslCertificateServiceException {
        try {
            boolean isUsingApr = WebUtils.isUsingApr();
            String keyStorePath = isUsingApr ? "tomcat/cert/.msp_keystore" : PlatformConstants.CERT_KEYSTORE[0];
            KeyStore keyStore = CertificateUtils.loadKeyStoreQuiesced(keyStorePath, null);

            Certificate[] certificates = keyStore.getCertificateChain("tomcat");

            return (X509Certificate) certificates[0];

        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public X509Certificate getActiveDirectConnectSslCertificate() throws SslCertificateServiceException {
        try {
            // With APR the certificate comes from .msp_active_proxy_keystore, managed by
            // ActiveDirectConnectCertificateService; otherwise the regular product keystore is used.
            boolean isUsingApr = WebUtils.isUsingApr();
            // Under APR the keystore is generated on first read if its file is absent, passing
            // true so the generator may delete old material before writing.
            if (isUsingApr && !new File("tomcat/cert/.msp_active_proxy_keystore").exists()) {
                generateActiveDirectConnectKeyStore(true);
            }
            String keyStorePath = isUsingApr ? "tomcat/cert/.msp_active_proxy_keystore" : PlatformConstants.CERT_KEYSTORE[0];
            KeyStore keyStore = CertificateUtils.loadKeyStoreQuiesced(keyStorePath, null);

            Certificate[] certificates = keyStore.getCertificateChain("tomcat");

            return (X509Certificate) certificates[0];

        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }

    }

    /**
     * Thin delegate; it can block, which is why InterruptedException is declared.
     */
    public void generateActiveDirectConnectKeyStore(boolean deleteOld) throws InterruptedException{
        activeDirectConnectCertificateService.generateKeyStore(deleteOld);
    }

    /**
     * Always converts to an asynchronous conventional request. With a queue type set, the type is
     * saved as a setting and only NEW_CERTIFICATE goes on to a queue install; other types just
     * record the choice. With no type, the certificate is installed as the live one.
     */
    @RunAsMasterTenant
    public void installWebUiSslCertificate(InstallWebUiSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            // Upgrade the request to the conventional one.
            InstallSslCertificateRequest installRequest = new InstallSslCertificateRequest(
                    request.getPrivateKeyFile(),
                    request.getPrivateKeyPassword(),
                    request.getCertificateFile(),
                    request.getIntermediateFile()
            );
            installRequest.setAsync(true);

            QUEUE_CERTIFICATE_TYPE queueCertificateType = request.getType();
            if (queueCertificateType != null) {
                try {
                    // A failure to save the setting is only logged, so the queue install below
                    // still runs.
                    settingsService.setValue("system.product.queue.certificate.type", queueCertificateType.name());
                } catch (SettingServiceException e) {
                    alerter.error(e);
                }
                if (QUEUE_CERTIFICATE_TYPE.NEW_CERTIFICATE.equals(queueCertificateType)) {
                    installQueueSslCertificate(installRequest);
                }
            } else {
                installSslCertificate(installRequest);
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public X509Certificate getCurrentSslX509Certificate() throws SslCertificateServiceException {
        try {
            // Both reads hold the shared certificate-material lock, so they see one consistent
            // state of the files.
            synchronized (CertificateMaterialLock.get()) {
                if (WebUtils.isUsingApr()) {
                    // Under APR the server PEM file is parsed and the first certificate in it is
                    // returned as the leaf.
                    try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_SERVER[0])) {
                        CertificateFactory f = CertificateFactory.getInstance("X.509");
                        return (X509Certificate) f.generateCertificate(file);
                    }
                }

                try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
                    KeyStore keyStore = KeyStore.getInstance("JKS");
                    // A null password loads the JKS entries without verifying the keystore's
                    // integrity check, so no password is needed just to read certificates.
                    keyStore.load(file, null);
                    Certificate[] certificates = keyStore.getCertificateChain("tomcat");

                    return (X509Certificate) certificates[0];
                }
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Combines the leaf's details with the stored queue type, which defaults to SELF_SIGNED when
     * never set.
     */
    @RunAsMasterTenant
    public GetWebUiSslCertificateResponse getCurrentWebUiSslCertificate() throws SslCertificateServiceException {
        try {
            GetWebUiSslCertificateResponse response = buildWebUiCertificateResponse(getCurrentSslX509Certificate());
            response.setQueueCertificateType(getQueueCertificateTypeSetting());
            return response;
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslCertificate() throws SslCertificateServiceException {
        try {
            GetSslCertificateResponse response = buildSslCertificateResponse(getCurrentSslX509Certificate());
            response.setQueueCertificateType(getQueueCertificateTypeSetting());
            return response;
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Returns null rather than an empty response when the chain has no intermediates; otherwise it
     * reports the intermediate expiring first, since that one limits the chain soonest.
     */
    @RunAsMasterTenant
    public GetWebUiSslCertificateResponse getCurrentWebUiSslIntermediateCertificate() throws SslCertificateServiceException {
        List<X509Certificate> intermediates = getCurrentSslIntermediateCertificates();
        if (intermediates.isEmpty()) {
            // If no intermediate certificate found, then there is no intermediate
            return null;
        }

        return buildWebUiCertificateResponse(soonestExpiring(intermediates));
    }

    @RunAsMasterTenant
    public GetSslCertificateResponse getCurrentSslIntermediateCertificate() throws SslCertificateServiceException {
        List<X509Certificate> intermediates = getCurrentSslIntermediateCertificates();
        if (intermediates.isEmpty()) {
            // If no intermediate certificate found, then there is no intermediate
            return null;
        }

        return buildSslCertificateResponse(soonestExpiring(intermediates));
    }

    /**
     * Never returns null: an absent CA file or a keystore alias without a chain both yield an
     * empty list.
     */
    @RunAsMasterTenant
    public List<X509Certificate> getCurrentSslIntermediateCertificates() throws SslCertificateServiceException {
        try {
            List<X509Certificate> result = new ArrayList<>();
            synchronized (CertificateMaterialLock.get()) {
                if (WebUtils.isUsingApr()) {
                    File file = new File(PlatformConstants.CERT_SERVER_CA[0]);
                    if (!file.exists()) {
                        return result;
                    }
                    try (FileInputStream stream = new FileInputStream(PlatformConstants.CERT_SERVER_CA[0])) {
                        CertificateFactory f = CertificateFactory.getInstance("X.509");
                        // Every certificate in the CA bundle is treated as an intermediate, in
                        // file order.
                        for (Certificate certificate : f.generateCertificates(stream)) {
                            result.add((X509Certificate) certificate);
                        }
                    }
                } else {
                    try (FileInputStream file = new FileInputStream(PlatformConstants.CERT_KEYSTORE[0])) {
                        KeyStore keyStore = KeyStore.getInstance("JKS");
                        keyStore.load(file, null);
                        Certificate[] certificates = keyStore.getCertificateChain("tomcat");
                        // Index 0 is the leaf, so intermediates start at 1; a chain of length 1
                        // yields an empty list.
                        for (int i = 1; certificates != null && i < certificates.length; i++) {
                            result.add((X509Certificate) certificates[i]);
                        }
                    }
                }
            }

            return result;
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Picks the certificate with the earliest notAfter, e.g. of two intermediates expiring in 30
     * and 400 days it returns the 30-day one; an empty list gives null.
     */
    static X509Certificate soonestExpiring(List<X509Certificate> certificates) {
        return certificates.stream()
                .min(Comparator.comparing(X509Certificate::getNotAfter))
                .orElse(null);
    }

    /**
     * Checks the live leaf, raising or clearing expiry alarms and preparing a queued replacement
     * near expiry, then applies the same alarm logic to the intermediates.
     */
    @RunAsMasterTenant
    public void checkExpiredWebUiCertificates() {
        try {
            GetWebUiSslCertificateResponse response = getCurrentWebUiSslCertificate();
            DateTime notAfter = response.getNotAfter();
            // The +1 counts the current day: a day difference of 0 gives 1, so the certificate
            // counts as expired (expireDays <= 0) only once the difference is -1 or lower.
            long expireDays = getDateDifferenceDays(now().getMillis(), response.getNotAfter().getMillis()) + 1;
            alerter.l7info("sslcertificate.day.certificate.expires", expireDays);

            if (expireDays == 10 && !installQueueSslCertificateOperation.isQueueCertificateExist()) {
                createQueueCertificate(expireDays);
            }

            // Within ten days of expiry, any call that finds no queued certificate tries to
            // prepare one, so later calls retry until one exists.
            if (expireDays <= 10 && !installQueueSslCertificateOperation.isQueueCertificateExist()) {
                createQueueCertificate(expireDays);
            }

            // Expired: the old expired alarm is replaced with a fresh one, then the queue
            // operation is asked to restore its queued certificates.
            if (expireDays <= 0) {
                alerter.dismissAlarmsWithName(SslCertificateExpiredAlarm.class);
                alerter.alarmError(EventConstants.SOURCE.ICT, new SslCertificateExpiredAlarm(notAfter));
                installQueueSslCertificateOperation.restoreQueueCertificates();
            } else if (expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get(0)) {
                if (CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains(expireDays)) {
                    alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class);
                    alerter.alarmError(EventConstants.SOURCE.ICT, new SslCertificateExpiresAlarm(notAfter));
                }
            } else {
                // Outside the window, e.g. after a renewal, both leaf alarms are cleared.
                alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class, SslCertificateExpiredAlarm.class);
            }
            // Runs only if the leaf check got this far; an exception from either part is logged
            // below instead of reaching the caller.
            checkExpiredIntermediateCertificates(getCurrentSslIntermediateCertificates());

        } catch (SslCertificateServiceException e) {
            // Errors are only logged, so the caller never sees an exception from this check.
            alerter.error(e);
        }
    }

    /**
     * Unlike the leaf check, this neither creates queued certificates nor restores them; it only
     * maintains the intermediate alarms.
     */
    void checkExpiredIntermediateCertificates(List<X509Certificate> intermediates) {
        X509Certificate soonestExpiringIntermediate = soonestExpiring(intermediates);
        // No intermediates (empty list) means nothing can expire, so both intermediate alarms are
        // cleared.
        if (soonestExpiringIntermediate == null) {
            alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class);
            return;
        }

        DateTime notAfter = new DateTime(soonestExpiringIntermediate.getNotAfter());
        long expireDays = getDateDifferenceDays(now().getMillis(), notAfter.getMillis()) + 1;

        if (expireDays <= 0) {
            alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiredAlarm.class);
            alerter.alarmError(EventConstants.SOURCE.ICT, new SslIntermediateCertificateExpiredAlarm(notAfter));
        } else if (expireDays <= CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.get(0)) {
            // Entering the warning window clears a stale expired alarm, e.g. after an expired
            // intermediate was replaced by one that is still valid.
            alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiredAlarm.class);
            if (CommonConstants.SSL_CERTIFICATE_EXPIRATION_WARNING_DAYS.contains(expireDays)) {
                alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiresAlarm.class);
                alerter.alarmError(EventConstants.SOURCE.ICT, new SslIntermediateCertificateExpiresAlarm(notAfter));
            }
        } else {
            alerter.dismissAlarmsWithName(SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class);
        }
    }

    /**
     * Async requests are queued as a system task, and the outcome is reported only through
     * request.success or request.failure, so task errors never reach this caller. Sync requests
     * run inline and their errors are wrapped and thrown.
     */
    @RunAsMasterTenant
    public void installSslCertificate(final InstallSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "sslcertificate.task.install.certificate",
                        factory -> {
                            try {
                                installSslCertificateOperation.run(request);
                                // success is called only after run returns normally; any throwable
                                // from run goes to failure instead.
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                installSslCertificateOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Clears the state kept by the live-install operation.
     */
    @RunAsMasterTenant
    public void dismissState() {
        installSslCertificateOperation.dismissState();
    }

    /**
     * Lets callers poll the progress of a live install, which matters for async requests that
     * return before the work is done.
     */
    @RunAsMasterTenant
    public InstallState getInstallState() {
        return installSslCertificateOperation.getState();
    }

    /**
     * Queue-install counterpart of getInstallState.
     */
    @RunAsMasterTenant
    public InstallState getInstallQueueState() {
        return installQueueSslCertificateOperation.getState();
    }

    @RunAsMasterTenant
    public void dismissQueueState() {
        installQueueSslCertificateOperation.dismissState();
    }

    /**
     * The task is named by the localized text of the given key and runs under the system account
     * from createSystem rather than the calling user.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), createSystem(), closure);
    }

    /**
     * Same inline-or-queued flow as installSslCertificate, but stores the certificate through the
     * queue operation instead of installing it live.
     */
    @RunAsMasterTenant
    public void installQueueSslCertificate(final InstallSslCertificateRequest request) throws SslCertificateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "sslcertificate.task.queue.certificate",
                        factory -> {
                            try {
                                installQueueSslCertificateOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                installQueueSslCertificateOperation.run(request);
            }
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Only SELF_SIGNED, which is also the default when no type is stored, generates a queued
     * certificate here; NEW_CERTIFICATE relies on the certificate queued through
     * installWebUiSslCertificate.
     */
    private void createQueueCertificate(long expireDays) {
        alerter.l7info("sslcertificate.day.certificate.expires", expireDays);
        QUEUE_CERTIFICATE_TYPE queueCertificateType = getQueueCertificateTypeSetting();
        if (QUEUE_CERTIFICATE_TYPE.SELF_SIGNED == queueCertificateType) {
            installQueueSslCertificateOperation.generateQueuedCertificate();
        }
    }

    /**
     * The setting key must match the one written in installWebUiSslCertificate.
     */
    private QUEUE_CERTIFICATE_TYPE getQueueCertificateTypeSetting() {
        return settingsService.getEnumValue("system.product.queue.certificate.type", QUEUE_CERTIFICATE_TYPE.SELF_SIGNED, QUEUE_CERTIFICATE_TYPE.class);
    }

    /**
     * Returns null when nothing is queued. It prefers the stored PEM; if that is empty it extracts
     * the certificate from the stored keystore data under alias "tomcat", and with neither present
     * it throws a localized error.
     */
    public GetWebUiSslCertificateResponse getQueueSslCertificate() throws SslCertificateServiceException {
        try {
            QueueCertificate currentQueueCert = installQueueSslCertificateOperation.getQueueSslCertificate();
            if (currentQueueCert == null) {
                return null;
            }

            byte[] certBytes = currentQueueCert.getCertificatePem();
            if (ArrayUtils.isEmpty(certBytes)) {
                byte[] keystoreBytes = currentQueueCert.getKeystoreData();
                if (ArrayUtils.isEmpty(keystoreBytes)) {
                    throw new SslCertificateServiceException(Lang.get("sslcertificate.queue.certificate.missing"));
                }
                certBytes = CertificateUtils.extractPemMaterial(keystoreBytes, "<keystore-password>", "tomcat").getCertificatePem();
            }

            // Only the first certificate in the PEM bytes is read, so a bundle reports just its
            // leading entry.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certBytes));
            return buildWebUiCertificateResponse(cert);
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Builds the response from the common names of subject and issuer, the validity bounds as Joda
     * DateTime, the serial number as a decimal string, and the fingerprint; any parsing failure is
     * wrapped.
     */
    private GetWebUiSslCertificateResponse buildWebUiCertificateResponse(X509Certificate cert) throws SslCertificateServiceException {
        try {
            String issuedTo = getCertificateCommonName(new JcaX509CertificateHolder(cert).getSubject());
            String issuedBy = getCertificateCommonName(new JcaX509CertificateHolder(cert).getIssuer());
            DateTime notBefore = new DateTime(cert.getNotBefore());
            DateTime notAfter = new DateTime(cert.getNotAfter());
            String fingerprint = getFingerPrint(cert);

            return new GetWebUiSslCertificateResponse(issuedTo, issuedBy, String.valueOf(cert.getSerialNumber()), notBefore, notAfter, cert, fingerprint);
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

    /**
     * Extracts the same fields as buildWebUiCertificateResponse into the other response type, so
     * changes to one usually belong in both.
     */
    private GetSslCertificateResponse buildSslCertificateResponse(X509Certificate cert) throws SslCertificateServiceException {
        try {
            String issuedTo = getCertificateCommonName(new JcaX509CertificateHolder(cert).getSubject());
            String issuedBy = getCertificateCommonName(new JcaX509CertificateHolder(cert).getIssuer());
            DateTime notBefore = new DateTime(cert.getNotBefore());
            DateTime notAfter = new DateTime(cert.getNotAfter());
            String fingerprint = getFingerPrint(cert);

            return new GetSslCertificateResponse(issuedTo, issuedBy, String.valueOf(cert.getSerialNumber()), notBefore, notAfter, cert, fingerprint);
        } catch (Throwable t) {
            throw new SslCertificateServiceException(t);
        }
    }

}
