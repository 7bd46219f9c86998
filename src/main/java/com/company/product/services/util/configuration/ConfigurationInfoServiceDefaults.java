/*
 * At master-tenant startup, resolves the host's EC2 instance id with Ec2InstanceIdResolver and
 * stores it in the setting that ConfigurationInfoService reads. Detected NAS, appliance and
 * Raspberry hosts skip the lookup with an info message. A settings flag can also disable the
 * update. When resolution fails, the detail is logged at info level and any stored value is left
 * unchanged. Errors go to the alerter and never escape tenantEnable.
 */
package com.company.product.services.util.configuration;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class is used to write into the settings (EC2 products) any metadata helpful for identifying the product deployment
 */
@Component
public class ConfigurationInfoServiceDefaults implements TenantLifecycleAware {
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Detect only when startup on master tenant
        if (request.isStartup() && request.isMasterTenant()) {
            // This runs only for the startup event on the master tenant, not each time some tenant
            // is enabled.
            checkAndStoreMetadata();
        }
    }

    private void checkAndStoreMetadata() {
        try {
            OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
            switch (localHostType) {
                case WD_NAS:
                case QNAP_NAS:
                case SYNOLOGY_NAS:
                case ASUSTOR_NAS:
                case NETGEAR_NAS:
                case NEC_HYDRASTOR:
                case RASPBERRY:
                    // These host types skip the metadata HTTP probe entirely.
                    alerter.l7info("services.conf.info.no.aws2", localHostType);
                    break;

                default:
                    // Every other detected host type, including ones not listed here, attempts the
                    // lookup.
                    detectEc2InstanceId();
            }
        } catch (Throwable t) {
            // Throwable is caught so that a detection failure cannot abort enabling the tenant.
            alerter.error(t);
        }
    }

    private void detectEc2InstanceId() {
        try {
            // A missing setting defaults to false, so the update runs unless it is explicitly
            // disabled.
            boolean disableUpdate = settingsService.getBooleanValue("system.metadata.disable.ec2.instance.id.update", false);
            if (disableUpdate) {
                alerter.l7info("services.conf.info.no.aws3", "system.metadata.disable.ec2.instance.id.update");
                return;
            }

            String localEc2InstanceId = getLocalEc2InstanceId();
            // The setting is written only when an id is resolved; otherwise the previously stored
            // id, if any, stays in place.
            if (localEc2InstanceId != null) {
                settingsService.setValue("system.metadata.ec2.instance.id", localEc2InstanceId);
            }
        } catch (SettingServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Retrieve instance id from EC2 instance metadata,
     * if this machine is on AWS EC2 hosting.
     */
    private String getLocalEc2InstanceId() {
        // A new resolver is built with the default endpoint and timeouts; it returns a Result
        // instead of throwing.
        Ec2InstanceIdResolver.Result result = new Ec2InstanceIdResolver().resolve();
        if (!result.isResolved()) {
            // A resolution failure is expected on hosts outside EC2, so it is logged as info
            // rather than as an error.
            alerter.l7info("services.conf.info.no.aws", result.failureDetail());
            return null;
        }
        return result.instanceId();
    }

}
