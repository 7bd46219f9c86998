package com.company.product.libs.vcloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

/**
 * A vApp as GET {href} returns it, with its VMs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@lombok.experimental.Accessors(chain = true)
public class VAppDetails {

    private String id;
    private String name;
    private String description;
    private Integer status;
    private Boolean deployed;
    private List<VAppVm> vms;
}
