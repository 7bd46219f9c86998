/*
 * Builds a persistent, non-critical alarm for a failed assignment or unassignment of named items
 * to a tenant. Like the other ParameterAware alarms, it exposes the tenant id and the tenant
 * resource type as its two parameters. The isAssign flag picks every message key: title,
 * description and reason.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * The Class TenantRepoAssignedFailedAlarm.
 */
@EventObject(uuid = "388388eac58d11ea87d00242ac130003", id = "notification.br.assigned.to.tenant.failed", isTransient = false, isCritical = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TenantRepoAssignedFailedAlarm extends AbstractEvent implements ParameterAware {

    /** The tenant id. */
    private Long lParam;

    /** The resource Type Tenant id. */
    private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

    /**
     * Instantiates a new tenant repo assigned failed alarm.
     *
     * @param tenant
     *            the tenant
     * @param isAssign
     *            the is assign
     * @param brNames
     *            the br names
     */
    public TenantRepoAssignedFailedAlarm(Tenant tenant, final boolean isAssign, List<String> brNames) {
        super();
        // The tenant must be non-null, since its id and later its name are read.
        lParam = tenant.getId();
        // The names are joined with a comma and no space, so ["a","b"] gives "a,b" and an empty
        // list gives "". A null list throws a NullPointerException from String.join.
        String factors = String.join(",", brNames);

        // If isAssign is true, "title1" is chosen, otherwise "title2". The title takes the joined
        // names, then the tenant name.
        setL7Title(isAssign ? "notification.br.assigned.to.tenant.failed.title1" : "notification.br.assigned.to.tenant.failed.title2", factors,
                tenant.getName());
        // The description takes the joined names and a reason key, chosen by the same flag. It has
        // no tenant name, and the empty Object array gives the reason key no arguments.
        setL7Description(isAssign ? "notification.br.assigned.to.tenant.failed.text1" : "notification.br.assigned.to.tenant.failed.text2",
                factors, I18nKeyUtils.i18nKey(isAssign ? "notification.br.assigned.to.tenant.failed.reason1" : "notification.br.assigned.to.tenant.failed.reason2", new Object[0]));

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
        // This static value is shared by all instances.
        return rParam;
    }

}
