package com.company.product.libs.proxmox.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetClusterResourceVmsResponse {

    private List<VirtualMachineConfig> clusterVMs;
}
