// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A host (node) of a cluster.
 */
@Getter
@Setter
@ToString
public class GetDtoApplianceConfigurationNodeDTO {
    private String uuid;
    private String clusterUuid;
    private String name;
    private String managementServerName;
    private String hypervisorType;
    private String hypervisorFullName;
    private Boolean hostInMaintenanceMode;
    private Long numCpuCores;
    private Long numCpuSockets;
    private Long memoryCapacityInBytes;
}
