package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * The answer of /agent/exec-status; errEata holds err-data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ExecStatus {

    private Integer exited;
    private Integer exitcode;
    @JsonProperty("out-data")
    private String outData;
    @JsonProperty("err-data")
    private String errEata;
}
