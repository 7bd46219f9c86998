package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.User;

import java.util.List;

import lombok.Getter;

/**
 * The users found in a tenant.
 */
@Getter
public class GetUsersResponse {

    private final List<User> users;

    public GetUsersResponse(List<User> users) {
        this.users = users;
    }
}
