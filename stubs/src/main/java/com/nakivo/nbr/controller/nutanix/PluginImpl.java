// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.nutanix;

import com.nakivo.nbr.controller.AbstractPluginImpl;

/**
 * Stand-in for the Nutanix plugin: every call fails, see {@link AbstractPluginImpl}.
 */
public class PluginImpl extends AbstractPluginImpl {

    public PluginImpl() {
        super("Nutanix");
    }
}
