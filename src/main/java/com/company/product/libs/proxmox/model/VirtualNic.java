package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A network line of a VM config, e.g. net0: virtio=BC:24:11:00:00:01,bridge=vmbr0,tag=10.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VirtualNic {

    private String name;
    private String model;
    private String mac;
    private String bridge;
    private Integer firewall;
    private Integer linkDown;
    private Integer mtu;
    private Integer queues;
    private Double rate;
    private String tag;
}
