// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A cluster: its uuid, name, AOS version and nodes.
 */
@Getter
@Setter
@ToString
public class GetDtoApplianceConfigurationClusterDTO {
    private String uuid;
    private String name;
    private String version;
    private Long numNodes;
}
