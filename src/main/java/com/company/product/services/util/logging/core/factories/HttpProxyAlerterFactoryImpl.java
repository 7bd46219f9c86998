/*
 * Registers a Spring component named AlerterHttpProxy whose getObject returns the inherited
 * createAlerter result for the "HttpProxy" key.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterHttpProxy")
public class HttpProxyAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("HttpProxy");
    }
}
