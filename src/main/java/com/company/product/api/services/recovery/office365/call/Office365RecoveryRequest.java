package com.company.product.api.services.recovery.office365.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Office365RecoveryRequest {

}
