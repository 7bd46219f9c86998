package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class GetVersionResponse {

    private String version;
    private String release;
    private String repoid;
}
