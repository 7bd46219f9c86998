package com.company.product.services.util.expert.localization.core;

import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.core.operation.AbstractLocalizationOperation;
import com.company.product.services.util.expert.localization.interfaces.ExpertLocalizationMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The localization module in use: the installed module named by the setting
 * system.localization.module, or the built-in English module.
 */
@Service
public class ExpertLocalizationService implements ExpertLocalizationMultitenancyServiceAware {

    public static final String CURRENT_MODULE_SETTING = "system.localization.module";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public LocalizationModule getCurrentLocalizationInfo() {
        try {
            String identifier = settingsService.getStringValue(CURRENT_MODULE_SETTING, ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER);
            if (StringUtils.isNotEmpty(identifier) && !ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER.equals(identifier)) {
                File metadata = new File(new File(AbstractLocalizationOperation.MODULES_FOLDER, ExpertLocalizationUtils.toFileString(identifier)),
                    ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT);
                if (metadata.isFile()) {
                    Properties properties = new Properties();
                    try (InputStream in = Files.newInputStream(metadata.toPath())) {
                        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    return new LocalizationModule()
                        .setIdentifier(identifier)
                        .setLocale(properties.getProperty("locale"))
                        .setName(properties.getProperty("name"))
                        .setDisplayName(properties.getProperty("displayName"))
                        .setVersion(properties.getProperty("version"));
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return new LocalizationModule()
            .setIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER)
            .setLocale(ExpertLocalizationConstants.DEFAULT_LOCALE)
            .setName(ExpertLocalizationConstants.DEFAULT_DISPLAY_NAME)
            .setDisplayName(ExpertLocalizationConstants.DEFAULT_DISPLAY_NAME);
    }
}
