/*
 * Registers the AlerterTenantDrilldownPerf component, built by inherited createAlerter with key
 * "TenantDrilldownPerf"; LoggingFacade injects it by that qualifier for prefixed performance
 * messages.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterTenantDrilldownPerf")
public class TenantDrilldownPerfAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("TenantDrilldownPerf");
    }
}
