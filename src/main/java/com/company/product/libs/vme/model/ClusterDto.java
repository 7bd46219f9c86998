package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class ClusterDto {

    private Long id;
    private String uuid;
    private String name;
    private Boolean enabled;
    private String status;

    @Override
    public String toString() {
        return "ClusterDto{id=" + id + ", name='" + name + "', status='" + status + "'}";
    }
}
