// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Address of a vm disk.
 */
@Getter
@Setter
@ToString
public class GetDtoAcropolisVMDiskAddressDTO {
    private String vmdiskUuid;
    private String diskLabel;
}
