package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import lombok.Getter;

/**
 * An open connection to a directory server, bound as the given user.
 */
@Getter
public class LdapConnection implements AutoCloseable {

    private final String domainName;
    private final String username;
    private final String ldapServerUrl;
    private final LdapContext context;

    public LdapConnection(String domainName, String username, String ldapServerUrl, LdapContext context) {
        this.domainName = domainName;
        this.username = username;
        this.ldapServerUrl = ldapServerUrl;
        this.context = context;
    }

    /**
     * A connection that cannot be closed cleanly is already broken; nothing is left to release.
     */
    @Override
    public void close() {
        try {
            context.close();
        } catch (NamingException e) {
            return;
        }
    }
}
