package com.company.product.api.services.userrole.twofa.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UpdateTwoFaInfoRequest {

    private Long id;
    /**
     * The code the authenticator shows after pairing.
     */
    private String keyCode;
}
