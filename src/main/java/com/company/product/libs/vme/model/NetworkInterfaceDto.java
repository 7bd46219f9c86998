package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class NetworkInterfaceDto {

    private String id;
    private String uuid;
    private String name;
    private String ipAddress;
    private String macAddress;
    private RefDto network;

    public String getMac() {
        return macAddress;
    }

    public String getNetworkName() {
        return network != null ? network.getName() : null;
    }
}
