package com.company.product.api.services.authentication;

/**
 * Remote API of authentication.
 */
public interface AuthenticationManagement {

    boolean login(String login, String password, boolean rememberMe) throws AuthenticationManagementException;

    boolean loginWithTwoFa(String keyCode) throws AuthenticationManagementException;

    boolean isLogged();
}
