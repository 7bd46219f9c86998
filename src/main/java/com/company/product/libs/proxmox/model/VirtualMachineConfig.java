package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The config of a VM (/nodes/{node}/qemu/{vmid}/config and status), or a VM entry of /cluster/resources.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMachineConfig {

    @JsonProperty("vmid")
    private Long vmId;
    private String name;
    private String node;
    private String status;
    private String lock;
    @JsonProperty("ostype")
    private String osType;
    private Integer cores;
    private Integer sockets;
    private Long memory;
    private Integer template;
    private String uuid;
    /**
     * The raw smbios1 option the uuid is read from, e.g. uuid=...,manufacturer=...
     */
    private String smbios1;
    private String agent;
    private List<VirtualDisk> disks;
    private List<VirtualNic> networks;

    /** The agent option is "1" or "enabled=1,..." when the QEMU guest agent is on. */
    public boolean isAgentDisabled() {
        if (agent == null || agent.isEmpty()) {
            return true;
        }
        String enabled = agent.startsWith("enabled=") ? agent.substring("enabled=".length()) : agent;
        return !(enabled.startsWith("1") || enabled.startsWith("true") || enabled.startsWith("on"));
    }

    @Override
    public String toString() {
        return "VirtualMachineConfig{vmId=" + vmId + ", name='" + name + "', node='" + node + "', status='" + status
                + "', uuid='" + uuid + "'}";
    }
}
