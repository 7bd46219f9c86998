// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Source of a disk cloned into a new vm.
 */
@Getter
@Setter
@ToString
public class CreateDtoUhuraVmDiskCloneDTO {
    private CreateDtoAcropolisVMDiskAddressDTO diskAddress;
    private Long minimumSize;

    public CreateDtoUhuraVmDiskCloneDTO diskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
        this.diskAddress = diskAddress;
        return this;
    }

    public CreateDtoUhuraVmDiskCloneDTO minimumSize(Long minimumSize) {
        this.minimumSize = minimumSize;
        return this;
    }
}
