package com.company.product.api.services.userrole.role.call;

public class RoleListRequest {
}
