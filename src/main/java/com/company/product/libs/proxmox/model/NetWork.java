package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class NetWork {

    @JsonProperty("iface")
    private String iFace;
    private String type;
    private String comments;
    @JsonProperty("bridge_vlan_aware")
    private Integer vlanaware;
    private Integer active;
    private String zone;

    /** A vnet of the SDN is listed as type "vnet". */
    public boolean isVnet() {
        return "vnet".equals(type);
    }

    /** Bridges, OVS bridges and SDN vnets can hold a VM NIC. */
    public boolean isSupportedTargetNetwork() {
        return "bridge".equals(type) || "OVSBridge".equals(type) || isVnet();
    }

    @Override
    public String toString() {
        return "NetWork{iface='" + iFace + "', type='" + type + "', zone='" + zone + "'}";
    }
}
