package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ServerDto {

    private Long id;
    private String uuid;
    private String name;
    private String externalId;
    private String status;
    private String powerState;
    private Boolean enabled;
    private String platform;
    private String sshHost;
    private Boolean maintenanceMode;
    private Long maxCores;
    private Long maxMemory;
    private Long maxSockets;
    private RefDto computeServerType;
    private RefDto serverOs;
    private RefDto serverGroup;
    private RefDto instance;
    private ServerRefDto parentServer;
    private List<NetworkInterfaceDto> interfaces;
    private List<VolumeDto> volumes;

    @Override
    public String toString() {
        return "ServerDto{id=" + id + ", name='" + name + "', status='" + status + "', powerState='" + powerState + "'}";
    }
}
