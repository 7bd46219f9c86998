// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A network of the cluster: its uuid, name and VLAN.
 */
@Getter
@Setter
@ToString
public class GetDtoAcropolisNetworkConfigDTO {
    private String uuid;
    private String name;
    private Integer vlanId;
}
