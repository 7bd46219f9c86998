package com.company.product.api.services.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Invalid transporter public ip, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InvalidTransporterPublicIpDto {

    private String publicIp;
    private Integer publicPort;
    private String transporterName;
    private String transporterVid;
}
