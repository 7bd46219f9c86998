// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A disk of a vm.
 */
@Getter
@Setter
@ToString
public class GetDtoUhuraVmDiskInfoDTO {
    private GetDtoAcropolisVMDiskAddressDTO diskAddress;
    private Long size;
    private Boolean isCdrom;
    private Boolean shared;
    private String storageContainerUuid;
    private String volumeGroupUuid;
}
