package com.company.product.api.services.userrole.user.dto;

public class UserPermissionAndStatusDto {
}
