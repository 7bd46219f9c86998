/*
 * Builds a persistent, unique alarm about a tenant. It stores the tenant id and a fixed tenant
 * resource type as the two parameters exposed through ParameterAware. Its constructor sets a
 * localized title, plus a description that takes the tenant name and a reason.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * The Class RemoteTenantAllocationTurnedOffAlarm.
 */
@EventObject(uuid = "4CF5F3E5C3864FE1BC738BC003D75724", id = "mt925", isTransient = false, unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class RemoteTenantAllocationTurnedOffAlarm extends AbstractEvent implements ParameterAware {

    /** The tenant id. */
    private Long lParam;

    /** The resource Type Tenant id. */
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    /**
     * Instantiates a new remote tenant allocation turned off alarm.
     *
     * @param tenant
     *            the tenant
     * @param reason
     *            the reason
     */
    public RemoteTenantAllocationTurnedOffAlarm(Tenant tenant, Object reason) {
        super();
        // The tenant must be non-null, since its id is read here. This field is set only in the
        // constructor and has no setter.
        lParam = tenant.getId();
        setL7Title("notification.mt925.title");
        // The reason is taken as Object and passed through as the second description argument,
        // after the tenant name.
        setL7Description("notification.mt925.description", tenant.getName(), reason);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.company.product.services.event.core.interfaces.ParameterAware#getLParam()
     */
    public Long getLParam() {
        return lParam;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.company.product.services.event.core.interfaces.ParameterAware#getRParam()
     */
    public Long getRParam() {
        // This value is static, so every instance returns the same one, read once from the tenant
        // resource type when the class loads.
        return rParam;
    }

}
