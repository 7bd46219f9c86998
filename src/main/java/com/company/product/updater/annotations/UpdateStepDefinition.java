package com.company.product.updater.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an update step: the product version it updates from and the one it updates to. The
 * updater runs the step when the product is updated across its "to" version.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpdateStepDefinition {

    String from();

    String to();

    String description() default "";
}
