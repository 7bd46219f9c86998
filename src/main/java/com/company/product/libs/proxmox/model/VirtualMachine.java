package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * A VM entry of /nodes/{node}/qemu.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class VirtualMachine {

    @JsonProperty("vmid")
    private Long vmId;
    private String name;
    private String status;
    private Integer template;
}
