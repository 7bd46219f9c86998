package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.directory.SearchResult;

import lombok.Getter;

/**
 * A directory search result together with the domain its account names default to.
 */
@Getter
public class CompositeLdapUserDataDomain {
    private final SearchResult searchResult;
    private final String defaultDomainName;

    public CompositeLdapUserDataDomain(SearchResult searchResult, String defaultDomainName) {
        this.searchResult = searchResult;
        this.defaultDomainName = defaultDomainName;
    }
}
