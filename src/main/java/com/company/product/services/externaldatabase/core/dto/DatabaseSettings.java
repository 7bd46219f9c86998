package com.company.product.services.externaldatabase.core.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The database that the product keeps its data in. For the internal database only the type is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DatabaseSettings {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
}
