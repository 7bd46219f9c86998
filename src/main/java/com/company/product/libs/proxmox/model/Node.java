package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * A node of /nodes or /cluster/status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class Node {

    private String id;
    private String node;
    private String status;
    private String type;
    @JsonProperty("ip")
    private String ip;
}
