package com.company.product.services.job.run.processing.service.reip;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One network interface of a guest as the re-IP rules see it: its MAC address (also used as the
 * id), its position among the interfaces, and its IPv4 address and mask. With DHCP the address is
 * the link-local one the guest got while waiting for a lease.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class GuestNetworkConfiguration {
    private String id;
    private int index;
    private String macAddress;
    private String ipAddress;
    private String subnetMask;
    private Boolean dhcpEnabled;
}
