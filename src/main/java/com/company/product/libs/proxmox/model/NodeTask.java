package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class NodeTask {

    @JsonProperty("upid")
    private String upId;
    private String type;
    private String id;
    private String status;
    private String user;

    public boolean isSnapshotRollback() {
        return "qmrollback".equals(type);
    }
}
