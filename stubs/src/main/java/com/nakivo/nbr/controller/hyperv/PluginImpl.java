// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.hyperv;

import com.nakivo.nbr.controller.AbstractPluginImpl;

/**
 * Stand-in for the Hyper-V plugin: every call fails, see {@link AbstractPluginImpl}.
 */
public class PluginImpl extends AbstractPluginImpl {

    public PluginImpl() {
        super("Hyper-V");
    }
}
