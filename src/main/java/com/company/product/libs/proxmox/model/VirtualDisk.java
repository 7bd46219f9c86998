package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A disk line of a VM config, e.g. scsi0: local-lvm:vm-100-disk-0,size=32G. The size is in KB.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VirtualDisk {

    private String name;
    /**
     * The volume id, e.g. local-lvm:vm-100-disk-0; it names the disk within its node.
     */
    private String uuid;
    private String storage;
    private Long size;
    private String media;
    private String format;
}
