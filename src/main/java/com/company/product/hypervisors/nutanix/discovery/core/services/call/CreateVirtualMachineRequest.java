package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The configuration of a VM to create on the cluster of a discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVirtualMachineRequest {

    private NutanixDiscoveryItem discoveryItem;

    private String name;

    private String description;

    private Long memoryInMb;

    private Integer numVirtualCpu;

    private Integer numCoresPerVirtualCpu;

    private String storageContainerUuid;

    private List<CreateDtoUhuraVMDiskDTO> disks;

    private List<CreateDtoAcropolisVMNicSpecDTO> nics;
}
