package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Multitenant data collection logging of the debug configuration; off by default.
 */
@AllArgsConstructor
@Getter
public class MtDataCollectDebugConfig {

    private boolean debug;

    static MtDataCollectDebugConfig defaultConfig() {
        return new MtDataCollectDebugConfig(false);
    }

    @Override
    public String toString() {
        return "MtDataCollectDebugConfig{debug=" + debug + "}";
    }
}
