package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterDirectConnect")
public class DirectConnectAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("DirectConnect");
    }
}
