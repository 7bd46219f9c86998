package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * The cluster entry of /cluster/status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class Cluster {

    private String id;
    private String name;
    private String type;
    private Integer nodes;
    private Integer quorate;
    private Integer version;
}
