package com.company.product.services.multitenancy.core.web;

import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

/**
 * Single source of truth for the cross-tenant access-control decision. A logged-in tenant session can only ever
 * address its own tenant's data, so any request whose session tenant and request tenant differ — other than the
 * explicit master-tenant context carve-out — is an attempt to reach a tenant the session does not belong to.
 *
 * The decision table is:
 *
 * <pre>
 *   tenant session -> tenant context                            allow   (fast path)
 *   tenant session -> master context, master-marked method      allow   (@RemotingApiMethod(isTenantAllowedInMasterContext = true))
 *   tenant session -> master context, unmarked method           reject
 * </pre>
 *
 * Master-tenant UUIDs are ignored on both sides, so master sessions / contexts are never flagged as cross-tenant.
 */
public final class CrossTenantAccessGuard {

    private CrossTenantAccessGuard() {
    }

    /**
     * Whether the current request is attempting to reach a tenant other than the one owned by the logged-in session.
     */
    public static boolean isCrossTenantAccess() {
        String sessionTenantId = AuthenticationInfoService.getCurrentTenantUuidOfUser();
        String contextTenantId = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();

        return StringUtils.isNotBlank(sessionTenantId) && StringUtils.isNotBlank(contextTenantId)
                && !MultitenancyInfoService.isMasterTenant(sessionTenantId)
                && !MultitenancyInfoService.isMasterTenant(contextTenantId)
                && !sessionTenantId.equals(contextTenantId);
    }

    /**
     * Returns the session's OWN tenant id, to which the request must be pinned, or {@code null} if the session must
     * not be pinned at all. Null for a null, blank, or master session tenant: a master admin keeps its pass-through
     * context switching untouched — only tenant-owned sessions are scoped.
     */
    public static String enforcedTenantScope() {
        String sessionTenantId = AuthenticationInfoService.getCurrentTenantUuidOfUser();
        return StringUtils.isNotBlank(sessionTenantId) && !MultitenancyInfoService.isMasterTenant(sessionTenantId)
                ? sessionTenantId : null;
    }

    /**
     * Whether a TENANT-owned session has addressed the MASTER context — the "tenant session -> master context" rows of
     * the table above. {@link #isCrossTenantAccess} does not catch this: the master side of its comparison is
     * ignored, so a master context never reads as a cross-tenant attempt.
     */
    public static boolean isTenantSessionInMasterContext() {
        String contextTenantId = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        return enforcedTenantScope() != null && StringUtils.isNotBlank(contextTenantId)
                && MultitenancyInfoService.isMasterTenant(contextTenantId);
    }

    /**
     * Whether the target method carries {@code @RemotingApiMethod(isTenantAllowedInMasterContext = true)}, marking it
     * safe to use from a tenant session that has switched to the master context — the "tenant session -> master
     * context, master-marked method" row of the table above. A {@code null} or unannotated method is rejected.
     */
    public static boolean isAllowedInMasterContext(Method method) {
        RemotingApiMethod annotation = method != null ? method.getAnnotation(RemotingApiMethod.class) : null;
        return annotation != null && annotation.isTenantAllowedInMasterContext();
    }

    /**
     * Audit event recorded whenever a cross-tenant request is rejected.
     */
    public static void auditDenial(Alerter alerter, String requestUri) {
        alerter.l7warn("servlet.filter.mt.cross.tenant.denied",
                requestUri,
                AuthenticationInfoService.getCurrentUserId(),
                AuthenticationInfoService.getCurrentTenantUuidOfUser(),
                MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
    }
}
