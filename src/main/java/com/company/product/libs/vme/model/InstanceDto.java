package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class InstanceDto {

    private Long id;
    private String uuid;
    private String name;
    private String status;
    private Long maxCores;
    private Long maxMemory;
    private List<Long> servers;
    private List<ContainerDetailDto> containerDetails;
    private List<VolumeDto> volumes;
}
