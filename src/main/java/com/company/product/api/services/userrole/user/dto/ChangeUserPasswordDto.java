package com.company.product.api.services.userrole.user.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChangeUserPasswordDto {

    private Long id;
    private String newPassword;
    private String currentPassword;
}
