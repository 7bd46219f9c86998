package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.emulation.factory.PluginEmulatorFactory;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.plugin.core.services.PluginProductMetadataServiceImpl;
import com.company.product.services.plugin.core.services.PluginSettingsServiceImpl;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.version.VersionService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates the hypervisor plugins and hands them the product's services. In production mode the
 * plugins come from {@link PluginProductionFactory}, otherwise from the emulation.
 */
@Service
public class PluginService {

    /**
     * The folder where plugins keep their local files.
     */
    private static final String PLUGIN_LOCAL_STORAGE = "userdata";

    private static final String PRODUCT_INSTANCE_UUID = "system.product.instance.uuid";

    private final PluginFactory pluginFactory = VersionService.isProductionMode()
            ? new PluginProductionFactory()
            : new PluginEmulatorFactory();

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private RunAsService runAsService;

    /**
     * A new plugin of the type that logs through the log service.
     */
    public Plugin createPluginInstance(PluginConstants.PLUGIN_TYPE type, LogService logService) throws PluginServiceException {
        try {
            String[] productInstanceUuid = new String[1];
            runAsService.runAsNoException(() -> productInstanceUuid[0] = settingsService.getStringValue(PRODUCT_INSTANCE_UUID, null),
                    BasicAccountInfo.createMasterSystem());
            return pluginFactory.createPlugin(type)
                    .setLogService(logService)
                    .setProductMetadataService(new PluginProductMetadataServiceImpl(brandingResolver,
                            new File(PLUGIN_LOCAL_STORAGE), productInstanceUuid[0]))
                    .setSettingsService(new PluginSettingsServiceImpl(settingsService, runAsService,
                            BasicAccountInfo.createMasterSystem(), false));
        } catch (Throwable t) {
            throw new PluginServiceException("Cannot create the " + type + " plugin", t);
        }
    }
}
