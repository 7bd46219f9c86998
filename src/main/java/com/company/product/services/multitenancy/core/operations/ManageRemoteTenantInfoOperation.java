/*
 * Creates, updates and restores a tenant's remote connection record. Both save and revert hold the
 * shared RemoteTenantAllocationLock for the whole change, and both persist through
 * saveRemoteTenantWithAllocationChange with the license-allocation flag read before any edit.
 * Every failure is rethrown as a MultitenancyServiceException.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.RemoteTenantAllocationLock;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageRemoteTenantInfoOperation extends AbstractTenantOperation {

    @Autowired
    private ManageTenantOperation manageTenantOperation;

    /**
     * Returns the connection UUID to use. An empty stUuid always gets a fresh random UUID. A value
     * equal to the stored one is kept. A stored "a" with an incoming "b" is rejected. A tenant
     * with no remote info yet also gets a fresh UUID, whatever value is passed.
     */
    public String save(String stUuid, Long tenantId, String fullProductVersion, List<String> capabilities) throws MultitenancyServiceException {
        RemoteTenantAllocationLock.LOCK.lock();
        try {
            Tenant tenant = gr.get(Tenant.class, tenantId);
            boolean isNewTenant = tenant.getRemoteTenantInfo() == null;
            boolean isNewConnection = StringUtils.isEmpty(stUuid);
            boolean wasLicenseAllocationPermitted = tenant.isRemoteLicenseAllocationPermitted();
            RemoteTenantInfo remoteTenantInfo = isNewTenant ? new RemoteTenantInfo() : tenant.getRemoteTenantInfo();
            if (StringUtils.isNotEmpty(remoteTenantInfo.getStUuid())
                    && !isNewConnection
                    && !remoteTenantInfo.getStUuid().equals(stUuid)) { //safeguard if remote site changed it's connection
                throw new MultitenancyServiceException(Lang.get("services.msp.remote.tenant.uuid.used.by.other", tenant.getName()));
            }
            if (isNewTenant || isNewConnection) {
                remoteTenantInfo.setStUuid(UUID.randomUUID().toString());
            }
            // Override permission defaults to true only when it was never set; an explicit false
            // is kept.
            if (remoteTenantInfo.getAllowMspLicenseOverride() == null) {
                remoteTenantInfo.setAllowMspLicenseOverride(Boolean.TRUE);
            }
            // Version and capabilities change only when a version is supplied; otherwise the
            // stored values remain.
            if (fullProductVersion != null) {
                remoteTenantInfo.setVersion(fullProductVersion);
                remoteTenantInfo.setCapabilities(MspCapabilityUtils.toColumnValue(capabilities));
            }
            tenant.setRemoteTenantInfo(remoteTenantInfo);
            manageTenantOperation.saveRemoteTenantWithAllocationChange(tenant, wasLicenseAllocationPermitted);
            return remoteTenantInfo.getStUuid();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }

    /**
     * A null argument removes the remote info entirely; otherwise only the UUID and override flag
     * are restored, so the tenant must still hold remote info.
     */
    public void revert(Long tenantId, RemoteTenantInfo remoteTenantInfo) throws MultitenancyServiceException {
        RemoteTenantAllocationLock.LOCK.lock();
        try {
            Tenant tenant = gr.get(Tenant.class, tenantId);
            boolean wasLicenseAllocationPermitted = tenant.isRemoteLicenseAllocationPermitted();
            if (remoteTenantInfo == null) {
                tenant.setRemoteTenantInfo(null);
            } else {
                tenant.getRemoteTenantInfo().setStUuid(remoteTenantInfo.getStUuid());
                tenant.getRemoteTenantInfo().setAllowMspLicenseOverride(remoteTenantInfo.getAllowMspLicenseOverride());
            }
            manageTenantOperation.saveRemoteTenantWithAllocationChange(tenant, wasLicenseAllocationPermitted);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        } finally {
            RemoteTenantAllocationLock.LOCK.unlock();
        }
    }
}
