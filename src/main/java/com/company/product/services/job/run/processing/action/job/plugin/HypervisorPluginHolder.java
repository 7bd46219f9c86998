package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.constants.CommonConstants;

import java.util.EnumMap;
import java.util.Map;

/**
 * Action state that hands out one plugin instance per hypervisor type for the whole job run. A
 * plugin is created on first use and reused afterwards.
 */
public class HypervisorPluginHolder {

    /**
     * Creates the plugin instance for a hypervisor type.
     */
    @FunctionalInterface
    public interface PluginFactory {
        Plugin create(CommonConstants.HvType hvType) throws Exception;
    }

    private final PluginFactory pluginFactory;
    private final Map<CommonConstants.HvType, Plugin> plugins = new EnumMap<>(CommonConstants.HvType.class);

    public HypervisorPluginHolder(PluginFactory pluginFactory) {
        this.pluginFactory = pluginFactory;
    }

    public synchronized Plugin getPlugin(CommonConstants.HvType hvType) throws Exception {
        Plugin plugin = plugins.get(hvType);
        if (plugin == null) {
            plugin = pluginFactory.create(hvType);
            plugins.put(hvType, plugin);
        }
        return plugin;
    }

    /**
     * The job service of the hypervisor type's plugin, which must support job execution.
     */
    public JobService getJobService(CommonConstants.HvType hvType) throws Exception {
        return ((SupportsJobExecution) getPlugin(hvType)).getJobService();
    }
}
