package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Performance logging of the debug configuration; off by default.
 */
@AllArgsConstructor
@Getter
public class PerfDebugConfig {

    private boolean debug;

    static PerfDebugConfig defaultConfig() {
        return new PerfDebugConfig(false);
    }

    @Override
    public String toString() {
        return "PerfDebugConfig{debug=" + debug + "}";
    }
}
