package com.company.product.services.util.debug.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Direct Connect traffic logging of the debug configuration; off by default.
 */
@AllArgsConstructor
@Getter
public class DirectConnectDebugConfig {

    private boolean debug;

    static DirectConnectDebugConfig defaultConfig() {
        return new DirectConnectDebugConfig(false);
    }

    @Override
    public String toString() {
        return "DirectConnectDebugConfig{debug=" + debug + "}";
    }
}
