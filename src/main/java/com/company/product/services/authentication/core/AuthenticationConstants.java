package com.company.product.services.authentication.core;

public class AuthenticationConstants {
}
