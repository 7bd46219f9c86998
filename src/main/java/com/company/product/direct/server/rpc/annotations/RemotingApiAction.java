package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Spring bean as the implementation of an API interface that the browser calls through
 * the Ext Direct router; the action name is the interface's simple name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemotingApiAction {

    /**
     * The API interface this bean implements.
     */
    Class<?> value();
}
