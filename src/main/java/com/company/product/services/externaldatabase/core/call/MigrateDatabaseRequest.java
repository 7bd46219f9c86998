package com.company.product.services.externaldatabase.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Copies the product's data to another database and moves the product there.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MigrateDatabaseRequest {
    private CommonConstants.DATABASE_TYPE type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
    private ProgressListener progressListener;
}
