package com.company.product.libs.proxmox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class TaskStatus {

    private String status;
    @JsonProperty("exitstatus")
    private String exitStatus;
    private String type;
    @JsonProperty("upid")
    private String upId;

    public boolean isRunning() {
        return "running".equals(status);
    }

    public boolean isOk() {
        return "stopped".equals(status) && "OK".equals(exitStatus);
    }

    public boolean isWarning() {
        return "stopped".equals(status) && exitStatus != null && exitStatus.startsWith("WARNINGS");
    }
}
