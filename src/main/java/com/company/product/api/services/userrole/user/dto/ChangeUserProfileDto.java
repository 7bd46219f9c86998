package com.company.product.api.services.userrole.user.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChangeUserProfileDto {

    private Long id;
    private String name;
    private String email;
}
