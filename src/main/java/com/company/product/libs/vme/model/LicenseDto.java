package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class LicenseDto {

    private String productTier;
    private java.util.Date startDate;
    private java.util.Date endDate;
    private Long maxInstances;
    private Long maxSockets;
    private String licenseVersion;
}
