/*
 * Maps each plugin type constant to a newly built plugin implementation, one class per platform
 * package, so every call returns a fresh instance and plugins share no state through this factory.
 */
package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.nakivo.nbr.controller.vmware.PluginImpl;

public class PluginProductionFactory implements PluginFactory {
    @Override
    public Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) {
        // Switching on a null type throws NullPointerException before any case runs; UNIVERSAL and
        // VMWARE both resolve to the imported PluginImpl, while every other constant names its
        // implementation by fully qualified class.
        switch (type) {
            case UNIVERSAL:
                return new PluginImpl();
            case AWS:
                return new com.nakivo.nbr.controller.aws.PluginImpl();
            case VMWARE:
                return new PluginImpl();
            case HYPERV:
                return new com.nakivo.nbr.controller.hyperv.PluginImpl();
            case PHYSICAL:
                return new com.nakivo.nbr.controller.physical.PluginImpl();
            case NUTANIX:
                return new com.nakivo.nbr.controller.nutanix.PluginImpl();
            case OFFICE365:
                return new com.nakivo.nbr.controller.office365.PluginImpl();
            case VCLOUD:
                return new com.nakivo.nbr.controller.vcloud.PluginImpl();
            case NAS:
                return new com.nakivo.nbr.controller.nas.PluginImpl();
            case PROXMOX:
                return new com.nakivo.nbr.controller.proxmox.PluginImpl();
            case VME:
                return new com.nakivo.nbr.controller.vme.PluginImpl();
            // Any enum constant without a case above fails here instead of returning null.
            default:
                throw new FeatureNotSupportedException("unknown plugin type");
        }
    }
}
