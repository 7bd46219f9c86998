package com.company.product.services.authentication.core.call;

import com.company.product.services.authentication.core.ldap.dto.LdapConnection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LdapAuthenticateResponse {
    private LdapConnection connection;
    private String reason;
    private boolean success;
}
