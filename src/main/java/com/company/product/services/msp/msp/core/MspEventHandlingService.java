/*
 * Keeps remote-tenant (MSP) connectivity in step with licensing, settings and branding, reacting
 * to tenant lifecycle calls and application events mostly on the master tenant in multitenancy
 * mode. On master startup it registers itself with the alerter, sets the initial listening state
 * and starts a ping thread for remote tenants. Tenant disable and product updates stop that
 * thread. License installs and entering limited mode recompute whether listening is allowed
 * through updateMspListeningState. Port and branding changes are forwarded to
 * MspConnectionService. The ping thread reference and the static port value are shared by these
 * handlers.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.event.MspLicenseNotSupportedAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private MspConnectionService mspConnectionService;
    @Autowired
    private BrandingResolver brandingResolver;
    // volatile as setting change events may be handled on different threads
    private static volatile int mspListeningPort = -1;
    /**
     * Null whenever no ping thread is held; schedulePeriodicPingForRemoteTenants replaces it and
     * shutdownPingThread clears it.
     */
    private PingRemoteTenantsThread remoteTenantPingThread;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        // There is no startup tasks if multiple tenant mode is disabled
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            // Ping remote tenants only if it's master tenant
            if (request.isMasterTenant()) {
                // Alerter registration and the initial listening state happen only on a startup
                // enable; any master enable, startup or not, reschedules the ping thread.
                if(request.isStartup()) {
                    alerter.addListenersForInstance(this);
                    // initialize msp listening
                    updateMspListeningState(true, false);
                }
                schedulePeriodicPingForRemoteTenants();
            }
        }
    }


    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // The null check is needed because shutdownPingThread dereferences the field without
        // checking it.
        if(request.isMasterTenant() && remoteTenantPingThread != null) {
            shutdownPingThread();
        }
    }

    private void schedulePeriodicPingForRemoteTenants() {
        // Stopping an existing thread first means the field holds at most one running ping thread
        // after rescheduling.
        if(remoteTenantPingThread != null) {
            shutdownPingThread();
        }
        remoteTenantPingThread = new PingRemoteTenantsThread(mspConnectionService, alerter);
        remoteTenantPingThread.start();
    }

    private void shutdownPingThread() {
        remoteTenantPingThread.shutdown(remoteTenantPingThread, null,
                Lang.toKey("services.msp.task.ping.stop"));
        // Clearing the reference lets the null checks in other handlers treat pinging as already
        // stopped.
        remoteTenantPingThread = null;
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {

        // The master check uses the tenant carried by the event, whereas the other handlers check
        // the current master tenant.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()
                || !MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        // With startup false, nothing is started or shut down unless the license permission
        // differs from the current listening state.
        updateMspListeningState(false, false);
    }

    @EventListener
    private void onUpdateProductStartedEvent(UpdateProductStartedEvent event) {

        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        if (remoteTenantPingThread != null) {
            shutdownPingThread();
        }
    }

    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {

        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        // Passing true forces canDo to false, so if MSP is listening it is shut down and the
        // license alarm is raised; if not, only the deliberate stop is recorded.
        updateMspListeningState(false, true);

    }

    @EventListener
    private void onMspPortSetupReady(MspStartListeningConnectionEvent event) {
        Integer settingPort = settingsService.getIntegerValue("system.msp.console.listening.port");
        // A restart happens only when the running port differs from the setting, e.g. a setting of
        // 9000 while running on 8000 restarts with port 9000.
        if (!RemoteTenantConnectionInfoService.isRunningWith(settingPort)) {
            mspConnectionService.restart(new MSPConnectionRequest().setPortChanged(settingPort));
        }
    }


    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        if (event.is("system.msp.console.listening.port")) {
            // A non-numeric value makes parseInt throw NumberFormatException out of this handler.
            int newMspListeningPort = Integer.parseInt(event.getNewValue());
            // Since the field starts at -1, the first change to any other port is always
            // forwarded; repeating the same port is ignored.
            if (newMspListeningPort == mspListeningPort) {
                return;
            }
            mspListeningPort = newMspListeningPort;
            mspConnectionService.onPortChanged(mspListeningPort);
        }
    }

    @EventListener
    private void onBrandingChanged(BrandingChangedEvent event) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        updateBrandingForAllRemoteTenants();

    }

    private void updateBrandingForAllRemoteTenants() {
        // Branding is pushed to remote tenants only when the license allows remote tenants.
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false);
        if (!canDo) {
            return;
        }
        try {
            BrandingInfo webSettings = brandingResolver.getWebSettings();
            MSPInfo mspInfo = new MSPInfo()
                    .setName(brandingResolver.getProductName())
                    .setContactEmail(webSettings.getContactEmail())
                    .setContactPhone(webSettings.getContactPhone())
                    .setWebsite(webSettings.getWebsiteUrl());
            mspConnectionService.updateMSPInfoForAllRemoteTenants(mspInfo);
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    /**
     * startup forces the action regardless of the current state. At startup, a denied license only
     * records the stop, and an allowed one dismisses the alarm and starts the service. Otherwise
     * the service acts only when permission and listening state disagree.
     */
    private void updateMspListeningState(boolean startup, boolean isOnLimitedMode) {
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false) && !isOnLimitedMode;
        final boolean mspListening = RemoteTenantConnectionInfoService.isMSPListening();
        alerter.l7info("services.msp.update.msp.listening.state",
                startup, isOnLimitedMode, canDo, mspListening);
        if (!canDo) {
            // This runs before the early return, so every denied call records a deliberate stop,
            // even when listening has already stopped.
            RemoteTenantConnectionInfoService.recordDeliberateStop(alerter);
        }
        //If already initialized and maintained with the right state. wait for state change
        if (!startup && canDo == mspListening) {
            return;
        }
        try {
            if (!canDo) {
                // Shutting down and raising the alarm is skipped at startup.
                if (!startup) {
                    mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
                    alerter.alarmWarning(EventConstants.SOURCE.MSP, new MspLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
                }
            } else {
                //dismissing alarm which means license allow msp listening feature
                alerter.dismissAlarmsWithName(MspLicenseNotSupportedAlarm.class);
                // Starting comes after dismissing the alarm, so an exception from start still
                // leaves the alarm dismissed and is reported through the alerter below.
                mspConnectionService.start();
            }

        } catch (Throwable t) {
            alerter.error(t);
        }

    }

}
