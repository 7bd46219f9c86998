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
    /**
     * The model and MAC as the config writes them, e.g. virtio=BC:24:11:00:00:01.
     */
    private String uuid;
    private String model;
    private String mac;
    private String bridge;
    private String firewall;
    private String linkDown;
    private String mtu;
    private String queues;
    private String rate;
    private String tag;
}
