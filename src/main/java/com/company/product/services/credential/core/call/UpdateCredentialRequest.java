package com.company.product.services.credential.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateCredentialRequest extends CreateCredentialRequest
{
    private Long id;
}
