package com.company.product.api.services.msp.dto;

import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MspConnectResponse {

    private SSLCertificateDto certificateDto;
    private AbstractConnectionResponse.RESULT result;
    private String reason;

    public static MspConnectResponse ok() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.OK);
    }

    public static MspConnectResponse connectTimeout() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIME_OUT);
    }

    public static MspConnectResponse incompatibleProduct() {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.INCOMPATIBLE);
    }
}
