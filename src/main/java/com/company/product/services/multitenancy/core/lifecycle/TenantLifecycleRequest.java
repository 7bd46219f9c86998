/*
 * Carries one tenant lifecycle transition to each participant: the tenant id and name, whether it
 * is remote, the reason for the change, optional license data and a bulk flag. Lombok generates
 * the getters, equals, hashCode and toString, plus a setter for the only mutable field.
 */
package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TenantLifecycleRequest {
    private final String tid;
    private final String name;
    private final boolean remoteTenant;
    private final STATE_CHANGE_REASON reason;
    private final LicenseAllocationInfo licenseAllocationInfo;
    /**
     * Set after construction. With chained accessors the setter returns this, so it can be chained
     * onto the constructor call, as runDisable does.
     */
    private boolean bulkSystemStateChange;

    /**
     * Defaults remoteTenant to false.
     */
    public TenantLifecycleRequest(String tid,
                                  String name,
                                  STATE_CHANGE_REASON reason,
                                  LicenseAllocationInfo licenseAllocationInfo) {
        this(tid, name, false, reason, licenseAllocationInfo);
    }

    public TenantLifecycleRequest(String tid,
                                  String name,
                                  boolean remoteTenant,
                                  STATE_CHANGE_REASON reason,
                                  LicenseAllocationInfo licenseAllocationInfo) {
        this.tid = tid;
        this.name = name;
        this.remoteTenant = remoteTenant;
        this.reason = reason;
        this.licenseAllocationInfo = licenseAllocationInfo;
    }

    /**
     * The constant is the receiver, so a null reason makes each reason check return false instead
     * of throwing.
     */
    public boolean isStartup() {
        return STATE_CHANGE_REASON.STARTUP.equals(reason);
    }

    public boolean isImport() {
        return STATE_CHANGE_REASON.IMPORT.equals(reason);
    }

    public boolean isSwitch() {
        return STATE_CHANGE_REASON.SWITCH.equals(reason);
    }

    public boolean isMaintenanceMode() {
        return STATE_CHANGE_REASON.MAINTENANCE.equals(reason);
    }

    public boolean isProductUpdate() {
        return STATE_CHANGE_REASON.UPDATE.equals(reason);
    }

    public boolean isMasterTenant() {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    /**
     * In multitenancy mode, only the master tenant is not normal. With multitenancy off, every
     * tenant counts as normal.
     */
    public boolean isNormalTenant() {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return !isMasterTenant();
        }

        // single tenant is a special normal tenant
        return true;
    }

}
