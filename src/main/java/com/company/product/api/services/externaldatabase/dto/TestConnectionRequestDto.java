package com.company.product.api.services.externaldatabase.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TestConnectionRequestDto {

    private String databaseName;
    private String host;
    private Integer port;
    private ApiConstants.DATABASE_TYPE type;
    private String username;
    private String password;
}
