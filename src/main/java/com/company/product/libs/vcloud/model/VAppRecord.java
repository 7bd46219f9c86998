package com.company.product.libs.vcloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * A vApp row of the vCloud Director query service (type=vApp).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class VAppRecord {

    private String name;
    private String href;
    private String status;
    private String vdcName;
    private String ownerName;
    private Boolean isDeployed;
    private Long numberOfVMs;
}
