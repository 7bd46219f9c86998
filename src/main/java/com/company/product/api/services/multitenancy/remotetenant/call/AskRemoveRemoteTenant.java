package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AskRemoveRemoteTenant {

    private String stUuid;
    private String tenantUuid;
}
