package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a method of a remoting action callable through the router, with the rules that apply to
 * its calls. Methods without it cannot be called.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemotingApiMethod {

    /**
     * Callable while the master tenant is the current tenant.
     */
    boolean isMasterTenantAllowed() default false;

    /**
     * Callable while a (non-master) tenant is the current tenant.
     */
    boolean isTenantAllowed() default true;

    /**
     * Callable from a tenant session that is opened in the master's context.
     */
    boolean isTenantAllowedInMasterContext() default false;

    /**
     * The call is never joined into a batch with other calls.
     */
    boolean disableBatching() default false;

    /**
     * The response (typically a file) is streamed to the client instead of being buffered.
     */
    boolean disableBuffering() default false;

    /**
     * A file returned by the method is deleted once it has been sent.
     */
    boolean killFile() default false;

    /**
     * The method writes the HTTP response itself; the router writes nothing.
     */
    boolean skipResponseWrite() default false;
}
