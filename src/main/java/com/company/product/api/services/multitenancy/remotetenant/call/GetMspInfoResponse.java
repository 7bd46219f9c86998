package com.company.product.api.services.multitenancy.remotetenant.call;

import com.company.product.api.services.multitenancy.dto.MspDetails;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetMspInfoResponse extends AbstractConnectionResponse {

    private MspDetails mspInfo;
    private byte[] certificate;
}
