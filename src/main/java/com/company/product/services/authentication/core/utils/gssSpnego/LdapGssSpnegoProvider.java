package com.company.product.services.authentication.core.utils.gssSpnego;

import java.security.Provider;

/**
 * Gives JNDI's LDAP client the GSS-SPNEGO SASL mechanism, which Active Directory offers for a bind with a user name and
 * password, and which the JDK lacks. The mechanism negotiates NTLM within SPNEGO.
 */
public class LdapGssSpnegoProvider extends Provider {

    public LdapGssSpnegoProvider() {
        super("LdapGssSpnego", "1.0", "GSS-SPNEGO SASL client, negotiating NTLM");
        put("SaslClientFactory." + GssSpnegoSaslClient.MECHANISM, GssSpnegoSaslClientFactory.class.getName());
    }
}
