package com.company.product.services.authentication.core.ldap;

public class LdapSSLSocketFactory {
}
