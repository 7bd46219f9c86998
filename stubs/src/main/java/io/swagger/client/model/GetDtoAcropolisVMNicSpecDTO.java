// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vm nic.
 */
@Getter
@Setter
@ToString
public class GetDtoAcropolisVMNicSpecDTO {
    private String macAddress;
    private String model;
    private String ipAddress;
    private List<String> ipAddresses;
    private String networkUuid;
    private Integer vlanId;
}
