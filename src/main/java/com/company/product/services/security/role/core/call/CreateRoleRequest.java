package com.company.product.services.security.role.core.call;

/**
 * Creates a role with the data of the request.
 */
public class CreateRoleRequest extends SaveRoleRequest {
}
