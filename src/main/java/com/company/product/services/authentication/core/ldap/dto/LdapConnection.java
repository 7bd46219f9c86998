package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.ldap.LdapContext;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LdapConnection {
    private LdapContext context;
    private String domainName;
    private String username;
}
