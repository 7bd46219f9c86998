package com.company.product.services.licensing.core.call;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ResourceUsageDetailsResponse {
    private Collection<String> usedOffice365Users;
}
