package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Group;

import java.util.List;

import lombok.Getter;

/**
 * The Microsoft 365 groups found in a tenant.
 */
@Getter
public class GetGroupsResponse {

    private final List<Group> groups;

    public GetGroupsResponse(List<Group> groups) {
        this.groups = groups;
    }
}
