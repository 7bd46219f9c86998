package com.company.product.api.services.authentication;

public class AuthenticationManagementException extends Exception {

    private static final long serialVersionUID = 1L;
}
