// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.vcloud;

import com.nakivo.nbr.controller.AbstractPluginImpl;

/**
 * Stand-in for the VMware Cloud Director plugin: every call fails, see {@link AbstractPluginImpl}.
 */
public class PluginImpl extends AbstractPluginImpl {

    public PluginImpl() {
        super("VMware Cloud Director");
    }
}
