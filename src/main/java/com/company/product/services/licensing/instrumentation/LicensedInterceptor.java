package com.company.product.services.licensing.instrumentation;

import com.company.product.services.licensing.core.LicensingService;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Checks the licence before a method marked {@link Licensed} runs: a property that does not have
 * the required value stops the call with FeatureNotLicensed.
 */
public class LicensedInterceptor implements MethodInterceptor {

    private final ObjectProvider<LicensingService> licensingService;

    public LicensedInterceptor(ObjectProvider<LicensingService> licensingService) {
        this.licensingService = licensingService;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        Class<?> targetClass = invocation.getThis() == null ? method.getDeclaringClass() : AopUtils.getTargetClass(invocation.getThis());
        Method specific = AopUtils.getMostSpecificMethod(method, targetClass);
        Licensed licensed = AnnotatedElementUtils.findMergedAnnotation(specific, Licensed.class);
        if (licensed != null) {
            licensingService.getObject().assertCanDo(licensed);
        }
        return invocation.proceed();
    }
}
