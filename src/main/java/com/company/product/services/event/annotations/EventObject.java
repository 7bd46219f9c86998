package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an event class and carries its metadata: the uuid and id that identify it, the severities
 * it may be raised with, and how it is stored and shown.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventObject {

    String uuid();

    String id() default "";

    PlatformEventConstants.SEVERITY[] supportedSeverities() default {};

    /**
     * A transient event is dispatched to listeners but never saved.
     */
    boolean isTransient() default true;

    boolean isCritical() default false;

    boolean isSilent() default false;

    /**
     * Only one undismissed alarm of a unique event is kept for the same item.
     */
    boolean unique() default false;

    boolean dismissible() default true;

    boolean supportsJobs() default true;
}
