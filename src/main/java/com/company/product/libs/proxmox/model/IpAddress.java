package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class IpAddress {

    @JsonProperty("ip-address")
    private String ipAddress;
    @JsonProperty("ip-address-type")
    private String ipAddressType;
    private Integer prefix;
}
