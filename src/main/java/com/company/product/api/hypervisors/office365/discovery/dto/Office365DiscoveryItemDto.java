package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Office365DiscoveryItemDto extends DiscoveryItemDto {
    private String tenantId;
    private String clientId;
    private String authType;
    private String clientCertificateVid;
    private String username;
    private List<String> discoveryServices;
    private boolean permissionsAutoGranted;
    private boolean enabledMfa;
    private int mailboxCount;
    private int oneDriveCount;
    private int sharePointCount;
    private int teamCount;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
