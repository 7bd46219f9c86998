/*
 * Debug settings for HTTP proxying, set only through the all-args constructor; the default is off,
 * with no tenants, an empty uri and compatible true.
 */
package com.company.product.services.util.debug.model;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class HttpProxyDebugConfig {

    private boolean debug;

    private List<String> tenants;

    private String uri;

    private boolean requestResponse;
    private boolean responseContent;


    private boolean compatible;

    static HttpProxyDebugConfig defaultConfig() {
        // The argument order follows the field order: debug, tenants, uri, requestResponse,
        // responseContent, compatible.
        return new HttpProxyDebugConfig(false, Collections.emptyList(), "", false, false, true);
    }

    public List<String> getTenants() {
        return tenants == null ? Collections.emptyList() : tenants;
    }
}
