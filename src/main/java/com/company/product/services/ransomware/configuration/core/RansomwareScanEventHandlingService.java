/*
 * Reacts to tenant lifecycle and license events for malware scanning. When the master tenant is
 * enabled, it schedules idle agent cleanup. After a normal tenant is enabled, it reloads the scan
 * schedule from the stored configuration. When a tenant is disabled or removed, or a new license
 * lacks either required property, it stops that tenant's running scan activities through a
 * RunAsClosure. Failures are reported to the alerter rather than thrown, so a lifecycle step or
 * event is not aborted by a scan error.
 */
package com.company.product.services.ransomware.configuration.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.integration.ransomwarescan.service.ActivityRansomwareScanService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.configuration.core.operation.ReloadRansomwareScanScheduleOperation;
import com.company.product.services.ransomware.scanserver.core.ScanServerService;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RansomwareScanEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterRansomwareDetection")
    private Alerter alerter;

    @Autowired
    private RansomwareScanConfigurationService ransomwareScanConfigurationService;

    @Autowired
    private ReloadRansomwareScanScheduleOperation reloadRansomwareScanScheduleOperation;

    @Autowired
    private ActivityRansomwareScanService activityRansomwareScanService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private ScanServerService scanServerService;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) {

        // Only the master tenant schedules the cleanup; other tenants do nothing here.
        if (request.isMasterTenant()) {
            try {
                // Schedule idle agent cleanup when the master tenant is enabled
                scanServerService.scheduleIdleAgentCleanup();
            }
            catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Any request that is not for a normal tenant returns without reloading.
        if (!request.isNormalTenant()) {
            return;
        }

        try {
            RansomwareScanConfiguration configuration = ransomwareScanConfigurationService.get();
            // Without a stored configuration there is nothing to reload.
            if (configuration != null) {
                reloadRansomwareScanScheduleOperation.run(configuration);
            }
        }
        catch (Exception e) {
            // Reported and swallowed, so a reload failure does not fail the tenant enable.
            alerter.error(e);
        }

    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Although this method declares Exception, stopAll runs through runAsSystemNoException and
        // each stop failure is caught inside it.
        stopAll(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        stopAll(request.getTid());
    }

    private void stopAll(String tid) {

        // Runs through runAsSystemNoException with the tenant id, so the activity lookup and the
        // stops happen for that tenant.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<Activity> activities = activityService.getRunningRansomwareScanListActivities();
                for (Activity activity : activities) {
                    // Each stop has its own catch, so one failing activity does not keep the rest
                    // from being stopped.
                    try {
                        activityRansomwareScanService.stop(activity.getId());
                    }
                    catch (Throwable t) {
                        alerter.error(t);
                    }
                }

                return null;
            }
        }.runAsSystemNoException(tid);
    }

    @EventListener
    void onNewLicenseInstalled(NewLicenseInstalledEvent event) {

        // When a new license is installed for a tenant, stop running ransomware scans
        // if the license does not allow both security analytics and malware detection.

        String tid = event.getTenantIdentifier();

        // In multitenancy mode the master tenant is skipped; without multitenancy every tenant id
        // goes on to the license check.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(tid)) {
            return;
        }

        try {
            boolean allowSecurityAnalytics = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, false);
            boolean allowMalwareDetection = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);

            // Scans keep running only when both properties are allowed; losing either one stops
            // all running scan activities for the tenant.
            if (!allowSecurityAnalytics || !allowMalwareDetection) {
                // Stop any running ransomware scan activities.
                stopAll(tid);
            }
        }
        catch (Exception e) {
            alerter.error(e);
        }
    }
}
