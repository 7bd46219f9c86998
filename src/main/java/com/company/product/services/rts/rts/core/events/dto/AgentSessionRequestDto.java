package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The recovery agent a recovery ran through, as carried by its events.
 */
@Data
@Accessors(chain = true)
public class AgentSessionRequestDto {
    private CredentialDto credentialDto;
    private String instance;
    private String vid;
    private String transporterVid;
    private String ipAddress;
    private Integer port;
    private boolean createSnapshot;
}
