package com.company.product.api.services.multitenancy.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MspDetails {

    private String name;
    private String version;
    private List<String> capabilities;
    private String uuid;
    private String stUuid;
    private Integer listeningPort;
    private String contactEmail;
    private String contactPhone;
    private String website;
}
