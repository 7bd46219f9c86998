package com.company.product.ui.utils;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Single source of truth for whether the UI serves raw ("debug") JS/CSS or minified/bundled builds.
 * Probes for the raw ExtJS library on the servlet context once at startup and exposes the result.
 */
@Component
public class UiAssetMode {

    /** Resource whose presence under the servlet context enables the raw ("debug") assets. */
    private static final String DEBUG_ASSET_PROBE = "/js/sencha/ext-all-debug-w-comments.js";

    /** Whether raw ("debug") assets are served; resolved once by {@link #init()}. */
    private static volatile boolean useDebugAssets = false;

    @Autowired
    private ServletContext servletContext;

    @PostConstruct
    private void init() {
        try {
            // getResource returns null when the probe is absent. Any failure resolving it also
            // falls back to minified builds.
            useDebugAssets = servletContext.getResource(DEBUG_ASSET_PROBE) != null;
        } catch (Exception e) {
            useDebugAssets = false;
        }
    }

    /**
     * Static so that callers outside Spring can read it; it returns false until init() has run.
     */
    public static boolean useDebugAssets() {
        return useDebugAssets;
    }
}
