/*
 * Implements the plugin factory by constructing a new emulator object for the requested platform
 * type. Each call builds a separate instance, so plugins returned by this class share no state
 * through it. VME is rejected as unsupported, and any type without a case ends in a
 * MatchException.
 */
package com.company.product.emulation.factory;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginCreateException;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.emulation.plugin.aws.AwsPluginEmulator;
import com.company.product.emulation.plugin.hyperv.HypervPluginEmulator;
import com.company.product.emulation.plugin.nas.NasPluginEmulator;
import com.company.product.emulation.plugin.nutanix.NutanixPluginEmulator;
import com.company.product.emulation.plugin.office365.Office365PluginEmulator;
import com.company.product.emulation.plugin.physical.PhysicalPluginEmulator;
import com.company.product.emulation.plugin.proxmox.ProxmoxPluginEmulator;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;
import com.company.product.emulation.plugin.vcloud.VcloudPluginEmulator;
import com.company.product.emulation.plugin.vmware.VmwarePluginEmulator;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

public class PluginEmulatorFactory implements PluginFactory {

    @Override
    public Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) throws PluginCreateException {
    	Plugin plugin;
        switch (type) {
            case VMWARE:
                plugin = new VmwarePluginEmulator();
                break;

            case AWS:
                plugin = new AwsPluginEmulator();
                break;

            case HYPERV:
                plugin = new HypervPluginEmulator();
                break;

            case PHYSICAL:
                plugin = new PhysicalPluginEmulator();
                break;

            case NUTANIX:
                plugin = new NutanixPluginEmulator();
                break;

            case OFFICE365:
                plugin = new Office365PluginEmulator();
                break;

            case VCLOUD:
                plugin = new VcloudPluginEmulator();
                break;

            case NAS:
                plugin = new NasPluginEmulator();
                break;

            case PROXMOX:
                plugin = new ProxmoxPluginEmulator();
                break;

            case UNIVERSAL:
                plugin = new UniversalPluginEmulator();
                break;

            // VME is a known type with no emulator, so the call fails with
            // FeatureNotSupportedException instead of returning a plugin.
            case VME: throw new FeatureNotSupportedException();
            // This is reached by any enum constant not listed above; the MatchException, with a
            // null message and cause, marks an unexpected type rather than a failed creation.
            default: throw new MatchException(null, null);
        }
        return plugin;
    }
}
