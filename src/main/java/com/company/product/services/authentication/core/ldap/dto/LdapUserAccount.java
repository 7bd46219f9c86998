package com.company.product.services.authentication.core.ldap.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A user account read from a directory.
 */
@Getter
public class LdapUserAccount {
    private final String loginName;
    private final String displayName;
    private final String email;
    private final List<String> memberOf;
    private final boolean enabled;
    private final String sid;
    private final String primaryGroupSid;
    @Setter
    private String distinguishedName;

    public LdapUserAccount(String loginName, String sid) {
        this(loginName, null, null, null, true, sid, null);
    }

    public LdapUserAccount(String loginName, String displayName, String email, List<String> memberOf, boolean enabled, String sid,
            String primaryGroupSid) {
        this.loginName = loginName;
        this.displayName = displayName;
        this.email = email;
        this.memberOf = memberOf;
        this.enabled = enabled;
        this.sid = sid;
        this.primaryGroupSid = primaryGroupSid;
    }
}
