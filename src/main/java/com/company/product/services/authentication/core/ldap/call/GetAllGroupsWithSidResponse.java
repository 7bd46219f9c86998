package com.company.product.services.authentication.core.ldap.call;

import com.company.product.services.authentication.core.ldap.dto.LdapGroup;

import java.util.List;

import lombok.Getter;

/**
 * The groups read from a directory, and whether there were more than were read.
 */
@Getter
public class GetAllGroupsWithSidResponse {
    private final List<LdapGroup> groups;
    private final boolean hasMoreItems;

    public GetAllGroupsWithSidResponse(List<LdapGroup> groups, boolean hasMoreItems) {
        this.groups = groups;
        this.hasMoreItems = hasMoreItems;
    }
}
