package com.company.product.api.services.userrole.user.call;

public class UserListRequest {
}
