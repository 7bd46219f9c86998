package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class NetworkInterface {

    private String name;
    @JsonProperty("hardware-address")
    private String hardwareAddress;
    @JsonProperty("ip-addresses")
    private List<IpAddress> ipAddresses;
}
