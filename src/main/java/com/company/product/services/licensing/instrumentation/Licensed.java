package com.company.product.services.licensing.instrumentation;

import com.company.product.api.licensing.LicensingConstants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets the annotated method run only when the licence of the current tenant gives each listed
 * property the value at the same position; otherwise the call fails with FeatureNotLicensed.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Licensed {

    LicensingConstants.PROPERTY[] property();

    boolean[] value();
}
