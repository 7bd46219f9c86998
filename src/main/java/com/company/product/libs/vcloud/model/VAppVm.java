package com.company.product.libs.vcloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * A VM child of a vApp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class VAppVm {

    private String name;
    private String href;
    private String id;
    private Integer status;
}
