package com.company.product.api.services.directconnect.active.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ActiveDirectConnectPayloadRequestDto {

    private Long userId;
    private String ipAddress;
    private Integer port;
    private Boolean enable;
    private String activeDcAppPassword;
}
