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
import com.company.product.services.sslcertificate.core.call.GetWebUiSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.certificate.CertificateChain;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.web.WebUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InstallSslCertificateOperation extends AbstractInstallSslCertificateOperation {

    // STATIC ----------------------------------------------------------------------------------------------------------

    // Store the state of installing SSL certificate over time
    private static final InstallState INSTALL_STATE = new InstallState();

    // Lock that provides atomic sets and gets of the state
    private static final Object STATE_LOCK = new Object();

    // CONSTRUCTOR -----------------------------------------------------------------------------------------------------

    public InstallSslCertificateOperation(@Qualifier("AlerterMain") Alerter alerter, GenericResolver genericResolver, SslCertificateService sslCertificateService,
                                          MspConnectionService mspConnectionService) {
        super(alerter, genericResolver, sslCertificateService, mspConnectionService);
    }

    // OPERATION -------------------------------------------------------------------------------------------------------

    /**
     * Trigger call to replace the SSL certificate.
     * <p/>
     * When you call this method, passing the parameters in the request object, the original files are deleted.
     *
     * @param request request containing all data needed to validate, transform and set a new SSL certificate
     * @throws SslCertificateServiceException when the installation fails or another one is already running
     */
    public void run(InstallSslCertificateRequest request) throws SslCertificateServiceException {

        // Set when the installation fails
        String failureReason = null;

        // Set once this call has switched the state to RUNNING
        boolean started = false;

        InstallState.STATE state;
        try {
            // Update state
            synchronized(STATE_LOCK) {
                // The check and the switch to RUNNING share one hold of STATE_LOCK, so two
                // concurrent callers cannot both see a non-running state and both start an
                // installation.
                ensureValidStateForCreate();
                updateState(InstallState.STATE.RUNNING, null);
                started = true;
            }

            // Log information about the certificate being installed
            alerter.l7info("sslcertificate.info", new Object[]{CertificateUtils.certInfo(request.getCertificateFile(), request.getIntermediateCertificateFile())});

            // Serialize the whole installation
            synchronized(INSTALL_LOCK) {

                // Validation runs inside the install lock and before any live file is touched, so
                // invalid input leaves the current certificate in place.
                CertificateChain chain = assertValidParameters(request);
                logDiscardedCertificates(chain);

                // The APR path writes PEM files and rewrites server-windows.xml. The other path
                // writes PEM files and builds a Java key store. Each one snapshots only the files
                // it changes.
                if (WebUtils.isUsingApr()) {
                    installForApr(request, chain);
                } else {
                    installForNonApr(request, chain);
                }

                // Log success
                GetWebUiSslCertificateResponse response = sslCertificateService.getCurrentWebUiSslCertificate();
                alerter.l7info("sslcertificate.certificate.install.msg", new Object[]{response.toString()});
                // The intermediate certificate is reported only when the chain carries issuers,
                // because otherwise no CA file was written.
                if (chain.hasIssuers()) {
                    response = sslCertificateService.getCurrentWebUiSslIntermediateCertificate();
                    alerter.l7info("sslcertificate.intermediate.certificate.install.msg", new Object[]{response.toString()});
                }
            }

            // Restart the MSP connection, flagging that the certificate changed
            mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));

            // Log an info event that the certificate was changed and dismiss the expiry alarms
            alerter.alarmInfo(EventConstants.SOURCE.ICT, new InstallNewSslCertEvent(BasicAccountInfo.create().getTenantIdentifier()));
            // This is reached only after the install and the MSP restart have both succeeded, so a
            // failed install leaves the expiry alarms standing.
            alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class, SslCertificateExpiredAlarm.class, SslIntermediateCertificateExpiresAlarm.class, SslIntermediateCertificateExpiredAlarm.class);

        }
        // Catch Throwable so errors are reported too
        catch(Throwable e) {

            // Mark as failed
            failureReason = getDescription(e);

            // Rethrow wrapped
            throw new SslCertificateServiceException(e);

        } finally {

            // Determine the final state
            if(failureReason != null) state = InstallState.STATE.FAILED;
            else state = InstallState.STATE.SUCCEEDED;

            // Delete temp files
            if(request.getPrivateKeyFile() != null) FileUtils.deleteQuietly(request.getPrivateKeyFile());
            // The uploaded key and certificate files are deleted whether the install succeeded or
            // failed.
            if(request.getCertificateFile() != null) FileUtils.deleteQuietly(request.getCertificateFile());
            if(request.getIntermediateCertificateFile() != null)
                FileUtils.deleteQuietly(request.getIntermediateCertificateFile());

            // This is set last, so the state turns terminal only after the uploaded files have
            // been deleted.
            if(started) updateState(state, failureReason);
        }
    }

    // STATE -----------------------------------------------------------------------------------------------------------

    public void updateState(InstallState.STATE state, @N String failureReason) {
        synchronized(STATE_LOCK) {
            INSTALL_STATE.setState(state).setFailureReason(failureReason);
        }
    }

    /**
     * This returns the shared instance itself, so later state changes show through to the caller.
     * The lock only covers the read of the reference.
     */
    public InstallState getState() {
        synchronized(STATE_LOCK) {
            return INSTALL_STATE;
        }
    }

    public void dismissState() {
        synchronized(STATE_LOCK) {
            // Only a terminal state is cleared; a running install is never reset to ABSENT.
            // updateState takes STATE_LOCK again, which works because Java monitors are reentrant.
            if(INSTALL_STATE.getState().isTerminal()) updateState(InstallState.STATE.ABSENT, null);
        }
    }

    private void installForApr(InstallSslCertificateRequest request, CertificateChain chain) throws Exception {

        // Source certificate data
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();
        // The CA path stays null when the chain has no issuers, and the config and connector are
        // then set up without a CA file.
        String sslCaCertPathRelative = chain.hasIssuers() ? PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null;

        // Destination files
        File configFile = new File("tomcat/conf/server-windows.xml");

        // Snapshot the files and the connector's certificate state so the installation can be rolled back if anything fails
        CustomCatalina catalina = Bootstrap.getCatalina();
        // This is captured before any change so rollback can restore the connector as it was. The
        // flag is true here and false on the non-APR path.
        CustomCatalina.SslCertificateState certificateState = CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(true));
        SslCertificateTransaction transaction = new SslCertificateTransaction();
        try {
            // Snapshots must all come before beginCommit. A snapshot that fails aborts the install
            // before any live file changes. Rollback restores in the reverse of this order.
            transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
            transaction.snapshot("tomcat/conf/server-windows.xml");

            // COMMITTING is journaled before the first live file is overwritten.
            transaction.beginCommit();

            // Overwrite live certificate key
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(PlatformConstants.CERT_SERVER_PRIVATE[0]), sslCertKeyPass);

            // Create PEM representation of certificate and intermediate CA certificate chain
            CertificateUtils.writeChainAsPem(chain, new File(PlatformConstants.CERT_SERVER[0]), new File(PlatformConstants.CERT_SERVER_CA[0]));

            // Update the server configuration
            updateConfig(configFile, sslCaCertPathRelative);

            // Replace APR connector so it uses the new key and certificate files
            catalina.replaceAprSecureConnector(sslCaCertPathRelative);

            // The new files are in place; rollback no longer restores them
            transaction.filesCommitted(-1L);

            // Mark the installation as committed
            transaction.committed();

        } catch(Throwable t) {

            rollback(transaction, catalina, certificateState);
            // Rethrowing t compiles under "throws Exception" because t is effectively final, which
            // Java treats as a precise rethrow.
            throw t;

        } finally {

            // This runs on success and on failure, after any rollback, so the backups outlive the
            // restore.
            cleanup(transaction);
        }
    }

    private void installForNonApr(InstallSslCertificateRequest request, CertificateChain chain) throws Exception {

        // Source certificate data
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null : request.getPrivateKeyPassword();

        // Snapshot the files and the connector's certificate state so the installation can be rolled back if anything fails
        CustomCatalina catalina = Bootstrap.getCatalina();
        CustomCatalina.SslCertificateState certificateState = CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(false));
        SslCertificateTransaction transaction = new SslCertificateTransaction();
        try {
            transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
            // The key store is snapshotted because createKeyStoreWith overwrites it. This path
            // does not touch server-windows.xml.
            transaction.snapshot(PlatformConstants.CERT_KEYSTORE[0]);

            transaction.beginCommit();

            // Overwrite live certificate key
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), new File(PlatformConstants.CERT_SERVER_PRIVATE[0]), sslCertKeyPass);

            // Create PEM representation of certificate and intermediate CA certificate chain
            CertificateUtils.writeChainAsPem(chain, new File(PlatformConstants.CERT_SERVER[0]), new File(PlatformConstants.CERT_SERVER_CA[0]));

            // Create java key store with private key, certificate and certificate chain
            CertificateUtils.createKeyStoreWith("tomcat", "product_2011!", PlatformConstants.CERT_KEYSTORE[0], PlatformConstants.CERT_SERVER[0], PlatformConstants.CERT_SERVER_PRIVATE[0], null, chain.hasIssuers() ? PlatformConstants.CERT_SERVER_CA[0] : null);

            // Replace secure connector
            catalina.replaceSecureConnector();

            // The new files are in place; rollback no longer restores them
            transaction.filesCommitted(-1L);

            // Mark the installation as committed
            transaction.committed();

        } catch(Throwable t) {

            rollback(transaction, catalina, certificateState);
            throw t;

        } finally {

            cleanup(transaction);
        }
    }

    /**
     * This is not atomic on its own, so callers must hold STATE_LOCK. Only RUNNING blocks a new
     * install; SUCCEEDED, FAILED and ABSENT all allow one.
     */
    private void ensureValidStateForCreate() throws SslCertificateServiceException {
        if(InstallState.STATE.RUNNING.equals(INSTALL_STATE.getState())) {
            String message = Lang.get("sslcertificate.install.already.running");
            throw new SslCertificateServiceException(message);
        }
    }
}
