package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Recovery point processing logging of the debug configuration; off by default.
 */
@AllArgsConstructor
@Getter
public class SavepointDebugConfig {

    private boolean debug;

    static SavepointDebugConfig defaultConfig() {
        return new SavepointDebugConfig(false);
    }

    @Override
    public String toString() {
        return "SavepointDebugConfig{debug=" + debug + "}";
    }
}
