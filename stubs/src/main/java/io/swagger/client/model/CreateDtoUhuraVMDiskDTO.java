// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vm disk in a create request.
 */
@Getter
@Setter
@ToString
public class CreateDtoUhuraVMDiskDTO {
    private CreateDtoAcropolisVMDiskAddressDTO diskAddress;
    private CreateDtoUhuraVmDiskCloneDTO vmDiskClone;

    public CreateDtoUhuraVMDiskDTO diskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
        this.diskAddress = diskAddress;
        return this;
    }

    public CreateDtoUhuraVMDiskDTO vmDiskClone(CreateDtoUhuraVmDiskCloneDTO vmDiskClone) {
        this.vmDiskClone = vmDiskClone;
        return this;
    }
}
