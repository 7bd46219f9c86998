package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.PluginConstants;

/**
 * Creates the plugin of a hypervisor type.
 */
public interface PluginFactory {

	Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) throws PluginCreateException;
}
