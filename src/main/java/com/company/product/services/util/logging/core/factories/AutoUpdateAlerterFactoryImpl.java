package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterAutoUpdate")
public class AutoUpdateAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("AutoUpdate");
    }
}
