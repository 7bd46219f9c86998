/*
 * Holds five groups of debug settings, and each group falls back to its own defaultConfig when the
 * builder is given no value. fromJsonWithDefaults parses JSON with Gson into an object that starts
 * fully defaulted. It then restores any group the JSON set to null. Any failure during parsing or
 * patching returns the plain default config.
 */
package com.company.product.services.util.debug.model;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class DebugConfig {

    @Builder.Default
    private PerfDebugConfig perf = PerfDebugConfig.defaultConfig();

    @Builder.Default
    private DirectConnectDebugConfig directConnect = DirectConnectDebugConfig.defaultConfig();

    @Builder.Default
    private SavepointDebugConfig savepoint = SavepointDebugConfig.defaultConfig();

    @Builder.Default
    private MtDataCollectDebugConfig mtDataCollect = MtDataCollectDebugConfig.defaultConfig();

    @Builder.Default
    private HttpProxyDebugConfig httpProxyDebugConfig = HttpProxyDebugConfig.defaultConfig();

    public static DebugConfig defaultConfig() {
        return DebugConfig.builder().build();
    }

    public static DebugConfig fromJsonWithDefaults(String json) {
        DebugConfig config;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson fills in the instance this creator returns, so keys missing from the JSON keep
        // their default sub-config; for example "{}" yields all defaults.
        gsonBuilder.registerTypeAdapter(DebugConfig.class, (InstanceCreator<DebugConfig>) type -> DebugConfig.defaultConfig());
        try {
            // Gson returns null for null or empty input, so the field checks below throw and the
            // catch returns the defaults.
            config = gsonBuilder.create().fromJson(json, DebugConfig.class);
            // An explicit JSON null such as "perf": null overwrites the default, so each group is
            // restored here.
            if (config.perf == null) {
                config.perf = PerfDebugConfig.defaultConfig();
            }
            if (config.directConnect == null) {
                config.directConnect = DirectConnectDebugConfig.defaultConfig();
            }
            if (config.savepoint == null) {
                config.savepoint = SavepointDebugConfig.defaultConfig();
            }
            if (config.mtDataCollect == null) {
                config.mtDataCollect = MtDataCollectDebugConfig.defaultConfig();
            }
            if (config.httpProxyDebugConfig == null) {
                config.httpProxyDebugConfig = HttpProxyDebugConfig.defaultConfig();
            }
        } catch (Exception e) {
            // Malformed JSON or a type mismatch anywhere discards the whole parse, not just the
            // bad group.
            config = DebugConfig.defaultConfig();
        }
        return config;
    }

    @Override
    public String toString() {
        return "DebugConfig{perf=" + perf + ", directConnect=" + directConnect + ", savepoint=" + savepoint
                + ", mtDataCollect=" + mtDataCollect + ", httpProxyDebugConfig=" + httpProxyDebugConfig + "}";
    }
}
