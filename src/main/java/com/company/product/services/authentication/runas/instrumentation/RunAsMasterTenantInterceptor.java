package com.company.product.services.authentication.runas.instrumentation;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Runs a method marked {@link RunAsMasterTenant} with the master tenant as the current tenant.
 * The caller's authentication stays as it is; the previous tenant is restored afterwards.
 */
public class RunAsMasterTenantInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String previousTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        MultitenancyInfoService.setTenantIdentifier("0");
        try {
            return invocation.proceed();
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(previousTid);
        }
    }
}
