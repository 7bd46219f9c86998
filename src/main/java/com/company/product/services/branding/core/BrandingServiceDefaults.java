package com.company.product.services.branding.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Gives the master tenant its default branding images when it is enabled: each image setting that
 * is unset or names a file that is gone gets a copy of the image that ships with the web
 * application, kept in the branding storage folder. The texts (product and company title) stay
 * unset, so the build values apply and branding counts as not configured.
 */
@Component
public class BrandingServiceDefaults implements TenantLifecycleAware {

    static final String BRANDING_FOLDER = "branding";

    /**
     * The shipped images, relative to the process working directory like the loading page reads
     * them.
     */
    static final String DEFAULT_IMAGES_FOLDER = "tomcat/webapp/default/img/branding";

    /**
     * Image setting to the name of its shipped default image.
     */
    private static final Map<String, String> DEFAULT_IMAGES = CollectionUtils.lmap(
            "branding.logo.path", "logo_big.png",
            "branding.bg.path", "background.jpg"
    );

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (!request.isMasterTenant()) {
            return;
        }

        storageFolderService.register(BRANDING_FOLDER, true, true);

        for (Map.Entry<String, String> image : DEFAULT_IMAGES.entrySet()) {
            try {
                applyDefaultImage(image.getKey(), image.getValue());
            } catch (Throwable t) {
                // A missing default image leaves the setting as it is; the branding still works
                // with the build values.
                alerter.error(t);
            }
        }
    }

    private void applyDefaultImage(String setting, String imageName) throws Exception {
        String current = settingsService.getStringValue(setting, null);
        if (current != null && !current.isEmpty() && new File(current).isFile()) {
            return;
        }

        File source = new File(DEFAULT_IMAGES_FOLDER, imageName);
        if (!source.isFile()) {
            alerter.l7warn("services.branding.defaults.image.missing", source.getAbsolutePath());
            return;
        }

        File target = new File(storageFolderService.getFolder(BRANDING_FOLDER), imageName);
        if (!target.isFile()) {
            FileUtils.copyFile(source, target);
        }

        settingsService.setValue(setting, target.getAbsolutePath());
        alerter.l7info("services.branding.defaults.image.applied", setting, target.getAbsolutePath());
    }
}
