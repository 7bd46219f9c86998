package com.company.product.services.authentication.core.ldap.dto;

import lombok.Getter;

/**
 * Where and as whom to connect to a directory, and whether referrals are followed.
 */
@Getter
public class LdapConnectionInfo {

    public enum FOLLOW_REFERRALS_MODE {
        FOLLOW,
        IGNORE
    }

    private final String ldapServerUrl;
    private final String domainName;
    private final String username;
    private final String password;
    private final FOLLOW_REFERRALS_MODE followReferralsMode;

    public LdapConnectionInfo(String ldapServerUrl, String domainName, String username, String password,
            FOLLOW_REFERRALS_MODE followReferralsMode) {
        this.ldapServerUrl = ldapServerUrl;
        this.domainName = domainName;
        this.username = username;
        this.password = password;
        this.followReferralsMode = followReferralsMode;
    }
}
