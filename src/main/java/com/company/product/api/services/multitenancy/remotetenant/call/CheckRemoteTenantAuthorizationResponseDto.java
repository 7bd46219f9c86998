package com.company.product.api.services.multitenancy.remotetenant.call;

import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationResponseDto extends AbstractConnectionResponse {

    private String mtVersion;
    private List<String> mtCapabilities;
    private String tenantUuid;
    private int listeningPort;
    private SSLCertificateDto certificate;
    private Long tenantId;
    private Long userId;
    private String email;

    public boolean isSuccessAuthorization() {
        return RESULT.SUCCESS_AUTHORIZATION == getResult();
    }

    public boolean isGetCertificateOK() {
        return RESULT.SUCCESS_GET_CERTIFICATE == getResult();
    }
}
