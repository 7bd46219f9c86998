package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The database server to test a connection to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TestConnectionRequest {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
}
