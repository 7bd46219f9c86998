/*
 * Contract for per-OS helpers that judge whether an OS name and version are supported, and supply
 * that OS's machine group and type name.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;

public interface PlatformHelper {
    boolean isSupportedOs(String osName);

    boolean isAboveMaximumSupportedOsVersion(String osName, String version);

    boolean isBelowMinimumSupportedOsVersion(String osName, String version);

    PhysicalMachineGroup getMachineGroup();

    String generateOsTypeName();
}
