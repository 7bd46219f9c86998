package com.company.product.api.services.userrole.twofa.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UpdateTwoFaInfoResponse {

    private String[] permissions;
}
