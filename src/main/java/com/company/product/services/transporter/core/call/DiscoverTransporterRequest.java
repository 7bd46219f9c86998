package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class DiscoverTransporterRequest extends AsyncSupportedRequest{

    public enum UPGRADE_MODE {
        NONE, MUST_UPGRADE_OUTDATED, TRY_UPGRADE_OUTDATED;
        /**
         * Only NONE returns false, so both upgrade modes count as pending.
         */
        public boolean upgradeIsPending() {
            return MUST_UPGRADE_OUTDATED == this || TRY_UPGRADE_OUTDATED == this;
        }
    }
    private TransporterHost transporterHost;
    /**
     * Defaults to NONE, so no upgrade is pending unless a mode is set.
     */
    private UPGRADE_MODE upgradeMode = UPGRADE_MODE.NONE;
    private boolean useKeyForTransporter = false;
    private boolean acceptAllCertificateForTransporter = false;
    private boolean injectKeyIfNotExist = false;
    private String vid;
    private String jobUuid;
    private TransporterHost proxyTransporterHost;
    /**
     * Lombok drops the "is" prefix, so the accessors are isForceUpgrade and setForceUpgrade.
     */
    private boolean isForceUpgrade;
        
    // Whether the caller has already discovered the regular and tenant dependents.
    private boolean dependentsDiscoveredByCaller;
    private boolean tenantDependentsDiscoveredByCaller;

    // Whether this request resumes work after a proxy transporter upgrade.
    private boolean resumeAfterProxyUpgrade;

    // Whether the transporter was already refreshed by another refresh.
    private boolean skippedByOtherRefresh;
}
