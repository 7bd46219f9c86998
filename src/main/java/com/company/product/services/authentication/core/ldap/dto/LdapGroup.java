package com.company.product.services.authentication.core.ldap.dto;

import lombok.Getter;

/**
 * A group read from a directory: its name, its SID, and the name of the group it is a member
 * of, if any.
 */
@Getter
public class LdapGroup {
    private final String name;
    private final String sid;
    private final String parentGroup;

    public LdapGroup(String name, String sid, String parentGroup) {
        this.name = name;
        this.sid = sid;
        this.parentGroup = parentGroup;
    }
}
