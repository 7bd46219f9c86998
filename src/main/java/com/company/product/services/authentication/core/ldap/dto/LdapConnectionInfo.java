package com.company.product.services.authentication.core.ldap.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LdapConnectionInfo {
    private String domainName;
    private String ldapServerUrl;
    private String password;
    private String username;
}
