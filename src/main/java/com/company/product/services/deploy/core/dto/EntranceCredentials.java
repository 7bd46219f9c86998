package com.company.product.services.deploy.core.dto;

import lombok.Getter;

/**
 * The account with which the product logs on to a host to deploy to it.
 */
@Getter
public abstract class EntranceCredentials {

    private final String username;
    private final String password;

    protected EntranceCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
