// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.office365;

import com.nakivo.nbr.controller.AbstractPluginImpl;

/**
 * Stand-in for the Microsoft 365 plugin: every call fails, see {@link AbstractPluginImpl}.
 */
public class PluginImpl extends AbstractPluginImpl {

    public PluginImpl() {
        super("Microsoft 365");
    }
}
