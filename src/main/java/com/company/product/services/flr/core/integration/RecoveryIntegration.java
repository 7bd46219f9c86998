package com.company.product.services.flr.core.integration;

import com.company.product.services.flr.FlrConstants;

import java.util.List;

/**
 * What item recovery needs to know about an application type (file system, MS SQL, Exchange...).
 */
public interface RecoveryIntegration {

    /**
     * The name of the recovery type as shown in events.
     */
    String getApplicationTypeEventDisplayName();

    /**
     * The extensions of the application's database files, without the dot.
     */
    List<String> getSupportedAppDbExtensions();

    /**
     * The filter that lists the application's database files.
     */
    FlrConstants.LIST_FILTER getListFilterByApp();
}
