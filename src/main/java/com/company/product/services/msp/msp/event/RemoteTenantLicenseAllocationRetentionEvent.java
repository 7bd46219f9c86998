/*
 * Carries a notification event about one tenant, with title and description keys chosen by the
 * constructor. The three-argument form fills in the tenant name and a remaining-time text, and the
 * two-argument form uses the expired keys with the name only. Through ParameterAware it exposes
 * the tenant id as lParam and the tenant resource type uuid as rParam.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "6AF89A86E0DB4D168CF32B532C03C6B6",
        id = "mt923",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class RemoteTenantLicenseAllocationRetentionEvent extends AbstractEvent implements ParameterAware {

    private Long lParam;


    // Static, so every instance reports the same value, read once from ResourceConstants when the
    // class loads.
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();
    private Long   tenantId;
    private String tenantName;

    public RemoteTenantLicenseAllocationRetentionEvent(Long tenantId, String tenantName, String remainingTime) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        // lParam always equals tenantId, since both are set from the same argument and neither has
        // a setter.
        lParam = tenantId;
        setL7Title("notification.mt923.title");
        setL7Description("notification.mt923.description", tenantName, remainingTime);
    }

    public RemoteTenantLicenseAllocationRetentionEvent(Long tenantId, String tenantName) {
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        lParam = tenantId;
        setL7Title("notification.mt923.expired.title");
        setL7Description("notification.mt923.expired.description", tenantName);
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }
}
