package com.company.product.ui.layout;

import lombok.Getter;

/**
 * The operating system the server runs on, as the UI is told it.
 */
@Getter
public class ApplicationOsInfo {

    private final String name = System.getProperty("os.name");
    private final String version = System.getProperty("os.version");
    private final String architecture = System.getProperty("os.arch");
    private final boolean windows = name != null && name.toLowerCase().startsWith("windows");
    private final boolean linux = name != null && name.toLowerCase().startsWith("linux");
}
