/*
 * Keeps a standalone installation's MSP connection in step with its license and with lifecycle
 * events, and does nothing when multitenancy mode is enabled. At startup, tenant enabling
 * registers alerter listeners, tries to fetch the MSP certificate when its file is absent, then
 * sets the listening state. A newly installed license re-runs the listening-state check as a
 * non-startup case. A finished bundle import restores this installation's own MSP state and
 * reloads allocated licenses.
 */
package com.company.product.services.msp.standalone.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.httpproxy.core.HttpProxyClientService;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.msp.standalone.event.STLicenseNotSupportedAlarm;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.certificate.CertificateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class StandaloneEventHandlingService implements TenantLifecycleAware {

   final LicensingService licensingService;
   
   final StandaloneSocketConnectionService standaloneSocketConnectionService;
   
   final BrandingResolver brandingResolver;
   
   final MspAllocatedLicenseService mspAllocatedLicenseService;
   
   final MspImportPreservationService mspImportPreservationService;
   
   /**
    * The qualifier selects the MSP-connection alerter, through which every log line, error and
    * alarm in this class is sent.
    */
   @Qualifier("AlerterMSPConnection")
   final Alerter alerter;

   @Qualifier("SettingsService")
   final SettingsService settingsService;
   
   @Autowired
   protected TaskExecutorService taskExecutorService;

   @Autowired
   private MspService mspService;
   
   @Autowired
   private ConfigurationInfoService configurationInfoService;

   @Autowired
   private HttpProxyClientService httpProxyClientService;
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
      // Work happens only when multitenancy is off and the request is a startup; other enable
      // requests return without effect.
      if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
         if (request.isStartup()) {
            alerter.addListenersForInstance(this);
            
            // A certificate failure is logged here, so the listening state below is still set up.
            try {
               ensureMspCertificateExists();
            } catch (Exception e) {
               alerter.error("Failed to ensure MSP certificate exists on startup", e);
            }
            
            // Passing true skips the disconnect-and-alarm branch and loads allocated licenses
            // before the connection threads start.
            updateStandaloneListeningState(true);
         }
      }
   }
   
   /**
    * Contacts the MSP only when the certificate file is missing. Each successful MSP response also
    * refreshes the stored version and capabilities, but only on that path.
    */
   private void ensureMspCertificateExists() throws Exception {
      Path certPath = Paths.get("tomcat/cert/msp.cert");
      if(Files.exists(certPath)) {
         return;
      }
      
      // The MSP record is read inside a RunAsClosure executed through
      // runAsMasterSystemNoException.
      MSPInfo msp = new RunAsClosure() {
         @Override
         public <T> T execute() throws Exception {
            return (T) mspService.getMSP();
         }
      }.runAsMasterSystemNoException();
      
      if (msp == null) {
         // No MSP record.
         return;
      }
      
      String username = msp.getUsername();
      String password = msp.getPassword();
      if (password == null || "$FAKE_PASSWORD$".equals(password)) {
         // No real MSP credentials available.
         return;
      }
      
      GetMspInfoResponse response;
      
      // Try-with-resources closes the adaptor builder once the remote call returns, before the
      // response is used; the MspUtils timeouts bound the connect and read.
      try (ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(msp.getHost(), msp.getPort(), MspUtils.CONNECT_TIMEOUT, MspUtils.READ_TIMEOUT)) {
         MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
         
         String deploymentUuid = configurationInfoService.getProductInstallationUuid();
         response = multitenancyManagement.getMspInfo(
               new CheckRemoteTenantAuthorizationRequest()
                  .setUsername(username)
                  .setPassword(password)
                  .setStUuid(msp.getStUuid())
                  .setTenantUuid(msp.getUuid())
                  .setProductVersion(VersionService.getProductVersion().getShortVersion())
                  .setClientDeploymentUuid(deploymentUuid)
                  .setFullProductVersion(VersionService.getProductVersion().getVersion())
                  .setCapabilities(MspCapabilityUtils.getLocalCapabilities())
         );
      }

      if (response != null && response.getMspInfo() != null) {
         // Falls back to the stored MSP version when the response has none. If the stored version
         // is reused, only changed capabilities can make the check below report a difference.
         String mtVersion = response.getMspInfo().getVersion() != null ? response.getMspInfo().getVersion() : msp.getVersion();
         String mtCapabilities = MspCapabilityUtils.toColumnValue(response.getMspInfo().getCapabilities());

         // Capabilities reach the allocated-license service on every response carrying MSP info,
         // whether or not the change check below passes.
         mspAllocatedLicenseService.onMspCapabilitiesReceived(response.getMspInfo().getCapabilities());
         if (msp.hasVerCompatibleInfoChanged(mtVersion, mtCapabilities)) {
            httpProxyClientService.updateMSPVersionCompatibleInfo(msp, mtVersion, mtCapabilities);
         }
      }
      
      // A null response, null certificate or zero-length array leaves the file absent, so the next
      // startup asks the MSP again.
      if (response == null || response.getCertificate() == null || response.getCertificate().length == 0) {
         return;
      }
      
      // Written to the same path tested at the top, so later startups return early at the
      // existence check.
      CertificateUtils.generateCertificateFile(response.getCertificate(), "tomcat/cert/msp.cert");
      alerter.l7info("services.st.msp.cert.regenerated", "tomcat/cert/msp.cert");
   }
   
   @EventListener
   private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
      // A license change uses startup false, so a connected instance whose new license lacks
      // ALLOW_ADD_MSP is disconnected and alarmed.
      if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
         return;
      }
      
      updateStandaloneListeningState(false);
   }

   @EventListener
   private void onBundleImportFinish(BundleImportFinishedEvent event) {
      if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
         return;
      }

      try {
         // Allocated licenses are reloaded from the MSP only when the restore reports true. Any
         // Throwable is logged rather than propagated to the event dispatcher.
         if (mspImportPreservationService.restoreOwnMspStateAfterImport()) {
            mspAllocatedLicenseService.loadFromMspIfAllowed();
         }
      } catch (Throwable t) {
         alerter.error(t);
      }
   }

   /**
    * Cases: no permission, not startup, and connected means disconnect, raise the alarm, then shut
    * down. No permission otherwise means shutdown only. With permission, load licenses on startup,
    * start both threads, then clear the alarm.
    */
   private void updateStandaloneListeningState(boolean startup) {
      boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_ADD_MSP, false);
      // Boolean.TRUE.equals treats a null connection status as not connected.
      boolean isConnected = Boolean.TRUE.equals(standaloneSocketConnectionService.isConnected());

      alerter.l7info("services.st.update.standalone.listening.state.info", startup, isConnected, canDo);
      
      if (!startup && isConnected && !canDo) {
         standaloneSocketConnectionService.disconnect(alerter, settingsService);
         alerter.alarmWarning(EventConstants.SOURCE.MSP, new STLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
      }
      if (!canDo) {
         standaloneSocketConnectionService.shutdown();
      } else {
         try {
            if (startup) {
               // The inner catch lets a license-load failure still be followed by thread setup.
               try {
                  mspAllocatedLicenseService.loadFromMspIfAllowed();
               } catch (Throwable t) {
                  alerter.error(t);
               }
            }
            standaloneSocketConnectionService.setupConnectionThread();
            standaloneSocketConnectionService.setupCheckConnectThread();
            // Runs after both threads are set up, so if setup throws, an existing not-supported
            // alarm stays raised.
            alerter.dismissAlarmsWithName(STLicenseNotSupportedAlarm.class);
         } catch (Throwable t) {
            alerter.error(t);
         }
      }
   }
}
