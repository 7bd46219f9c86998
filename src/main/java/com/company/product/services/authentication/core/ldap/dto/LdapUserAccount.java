package com.company.product.services.authentication.core.ldap.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LdapUserAccount {
    private String email;
    private String loginName;
    private List<String> memberOf;
    private String distinguishedName;
}
