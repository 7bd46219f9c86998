package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * The answer of the guest agent get-osinfo command.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class OsInfo {

    private String id;
    private String name;
    @JsonProperty("pretty-name")
    private String prettyName;
    @JsonProperty("version-id")
    private String version;
    @JsonProperty("kernel-release")
    private String kernelRelease;
}
