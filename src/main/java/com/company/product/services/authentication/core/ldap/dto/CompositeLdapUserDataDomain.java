package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.directory.SearchResult;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CompositeLdapUserDataDomain {
    private String defaultDomainName;
    private SearchResult searchResult;
}
