package com.company.product.services.notification.message.email;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Gives the email settings that the sending reads by name a value when they have none.
 */
@Component
public class EmailServiceDefaults {

    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("system.email.smtp.localhost.mode", CommonConstants.SMTP_LOCAL_HOST_MODE.DEFAULT.name());
        DEFAULTS.put("system.email.smtp.tls.version", CommonConstants.SMTP_TLS_VERSION.DEFAULT.name());
    }

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Sets each default in the master tenant where the setting has no value; failures are only
     * logged.
     */
    public void init() {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    for (Map.Entry<String, String> entry : DEFAULTS.entrySet()) {
                        if (settingsService.getStringValue(entry.getKey(), null) == null) {
                            settingsService.setValueSilent(entry.getKey(), entry.getValue());
                        }
                    }
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
