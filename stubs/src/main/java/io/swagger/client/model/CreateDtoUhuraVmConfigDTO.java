// Stand-in for the swagger-generated Nutanix Prism v2 REST client (io.swagger.client), which no package registry serves.
package io.swagger.client.model;

import java.util.List;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Configuration of a vm to create.
 */
@Getter
@Setter
@ToString
public class CreateDtoUhuraVmConfigDTO {
    private String name;
    private String description;
    private Long memoryMb;
    private Integer numVcpus;
    private Integer numCoresPerVcpu;
    private String storageContainerUuid;
    private List<CreateDtoAcropolisVMNicSpecDTO> vmNics;
    private List<CreateDtoUhuraVMDiskDTO> vmDisks;

    public CreateDtoUhuraVmConfigDTO name(String name) {
        this.name = name;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO description(String description) {
        this.description = description;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO memoryMb(Long memoryMb) {
        this.memoryMb = memoryMb;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO numVcpus(Integer numVcpus) {
        this.numVcpus = numVcpus;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO numCoresPerVcpu(Integer numCoresPerVcpu) {
        this.numCoresPerVcpu = numCoresPerVcpu;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO storageContainerUuid(String storageContainerUuid) {
        this.storageContainerUuid = storageContainerUuid;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO vmNics(List<CreateDtoAcropolisVMNicSpecDTO> vmNics) {
        this.vmNics = vmNics;
        return this;
    }

    public CreateDtoUhuraVmConfigDTO vmDisks(List<CreateDtoUhuraVMDiskDTO> vmDisks) {
        this.vmDisks = vmDisks;
        return this;
    }
}
