package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.util.lock.LockingConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets only one call of the annotated method run at a time, per tenant. A call made while another
 * runs is refused: with throwException it fails with a LockServiceException, otherwise it returns
 * null (or the primitive default) without running.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunOneAtATime {

    LockingConstants.LOCK_REASON reason();

    boolean throwException() default true;
}
