package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Runs a method marked {@link RunOneAtATime} under an exclusive lock named after the method, so a
 * second call made while one runs is refused at once.
 */
public class RunOneAtATimeInterceptor implements MethodInterceptor {

    static final String TARGET_PREFIX = "runOneAtATime:";

    private final ObjectProvider<LockService> lockService;

    public RunOneAtATimeInterceptor(ObjectProvider<LockService> lockService) {
        this.lockService = lockService;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        Class<?> targetClass = invocation.getThis() == null ? method.getDeclaringClass() : AopUtils.getTargetClass(invocation.getThis());
        Method specific = AopUtils.getMostSpecificMethod(method, targetClass);
        RunOneAtATime rule = AnnotatedElementUtils.findMergedAnnotation(specific, RunOneAtATime.class);
        if (rule == null) {
            return invocation.proceed();
        }

        String target = TARGET_PREFIX + targetClass.getName() + "." + method.getName();
        LockService locks = lockService.getObject();
        LockResult lock = locks.lock(LockRequest.exclusive(target, LockOwner.create(target), LockRetryPolicy.ZERO.getCount(),
            LockRetryPolicy.ZERO.getDelay(), rule.reason()));
        if (lock.notGranted()) {
            if (rule.throwException()) {
                throw new LockServiceException(Lang.toKey("common.lock.not.granted2", LockUtils.getShortBlockingActivity(lock)));
            }
            return defaultValue(method.getReturnType());
        }
        try {
            return invocation.proceed();
        } finally {
            locks.unlock(lock);
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }
}
