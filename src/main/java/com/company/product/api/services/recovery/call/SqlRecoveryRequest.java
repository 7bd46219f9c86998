package com.company.product.api.services.recovery.call;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to sql recovery.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SqlRecoveryRequest {

    private String sessionUuid;
    /**
     * Path of the database data file (.mdf) in the session, as the session lists it.
     */
    private String databasePath;
    /**
     * The tables to recover, as "schema.table".
     */
    private List<String> tables;
    private ApiConstants.RECOVERY_TYPE recoveryType;
    /**
     * Instance and database that receive the tables of a CUSTOM recovery.
     */
    private String targetInstance;
    private String targetDatabase;
    /**
     * True to replace a table of the same name in the target; otherwise the table is recovered
     * under a new name.
     */
    private boolean overwrite;
}
