package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What identifies a Hyper-V host across discovery items: its name, the uuid and BIOS GUID of the
 * computer system, and the service tag (BIOS serial number). Printed in full in uniqueness
 * warnings.
 */
@Getter
@AllArgsConstructor
@ToString
public class HostIdentityInfo {

    private final String name;
    private final String uuid;
    private final String biosGuid;
    private final String serviceTag;
}
