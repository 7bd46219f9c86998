package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterBackupLifecycle")
public class BackupLifecycleAlerterFactoryImpl extends AbstractAlerterFactory {

    @Override
    public Object getObject() throws Exception {
        return createAlerter("BackupLifecycle");
    }
}
