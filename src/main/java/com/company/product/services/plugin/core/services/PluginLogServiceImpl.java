package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.services.util.logging.Alerter;

import org.slf4j.Logger;

/**
 * Gives a plugin the logger of the dump alerter, which takes the plugin's detailed output; the
 * caller's alerter when there is no dump alerter.
 */
public class PluginLogServiceImpl implements LogService {

    private final Alerter alerter;
    private final Alerter alerterDump;

    public PluginLogServiceImpl(Alerter alerter, Alerter alerterDump) {
        this.alerter = alerter;
        this.alerterDump = alerterDump;
    }

    @Override
    public Logger getDefaultLogger() {
        return alerterDump != null ? alerterDump.getLogger() : alerter.getLogger();
    }
}
