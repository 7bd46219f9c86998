package com.company.product.api.services.externaldatabase.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CheckTargetDatabaseRequestDto {

    private String databaseName;
    private String host;
    private String password;
    private Integer port;
    private ApiConstants.DATABASE_TYPE type;
    private String username;
}
