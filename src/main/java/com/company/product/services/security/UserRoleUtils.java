package com.company.product.services.security;

public class UserRoleUtils {
}
