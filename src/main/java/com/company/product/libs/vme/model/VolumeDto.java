package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class VolumeDto {

    private Long id;
    private String uuid;
    private String name;
    private Long maxStorage;
    private Long usedStorage;
    private Long controllerId;
    private String controllerMountPoint;
    private String deviceDisplayName;
    @JsonProperty("category")
    private String volumeCategory;
    @JsonProperty("type")
    private RefDto storageType;
    private RefDto datastore;
}
