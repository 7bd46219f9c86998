package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class GroupDto {

    private Long id;
    private String uuid;
    private String name;
    private String code;
    private String location;
    @JsonProperty("lastUpdated")
    private java.util.Date lastUpdated;
    @JsonProperty("zones")
    private List<RefDto> zones;

    public java.util.Date getUpdated() {
        return lastUpdated;
    }
}
